/*
 * Unit tests of ImeEngine through process() alone, with the bundled dictionary loaded, checking
 * commits and snapshot fields after key sequences.
 */
package app.soltario

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** 引擎规则：选词、退格、翻页、联想、标点、中英与九键。 */
class ImeEngineTest {
    /**
     * JUnit builds a new instance per test, so each test starts with empty state on the 26-key
     * layout.
     */
    private val e = ImeEngine().apply { load() }

    /**
     * Sends each character as action 1 and returns only the last snapshot.
     */
    private fun keys(s: String) = s.map { e.process(1, it.code) }.last()

    private fun ImeSnap.texts() = candidates.map { it.text }

    @Test
    fun partialPickThenBackspaceGivesItBack() {
        assertEquals("你", keys("nihao").texts()[0])
        // Picking 你 covers only "ni", so nothing commits and "hao" stays pending.
        var s = e.process(12, 0)
        assertNull(s.commit)
        assertEquals(listOf("你", "hao", listOf("ni")), listOf(s.confirmed, s.composing, s.lockedSyllables))
        // Three backspaces clear "hao" and the fourth undoes the pick. Two more clear "ni", and
        // the last has nothing left, so it returns "\b".
        repeat(3) { s = e.process(2, 0) }
        assertEquals("" to "你", s.composing to s.confirmed)
        s = e.process(2, 0)
        assertEquals("ni" to "", s.composing to s.confirmed)
        e.process(2, 0); e.process(2, 0)
        assertEquals("\b", e.process(2, 0).commit)
    }

    @Test
    fun spaceAndEnterWithAndWithoutComposition() {
        keys("nihao"); e.process(12, 0)
        assertEquals("你hao", e.process(4, 0).commit)
        assertEquals("我们", keys("wom").texts()[0])
        assertEquals("\n", ImeEngine().process(4, 0).commit)
        val unloaded = ImeEngine()
        "ni".forEach { unloaded.process(1, it.code) }
        // Without load() there are no candidates, so space commits the letters and then a plain
        // space.
        assertEquals("ni", unloaded.process(3, 0).commit)
        assertEquals(" ", unloaded.process(3, 0).commit)
    }

    @Test
    fun pagingStaysInBounds() {
        val total = keys("zh").totalPages
        // Paging back from the first page stays at 0, and paging past the end stays on the last
        // page. New input resets to 0.
        assertEquals(0, e.process(7, 0).page)
        assertEquals(1, e.process(8, 0).page)
        repeat(total + 5) { e.process(8, 0) }
        assertEquals(total - 1, e.process(8, 0).page)
        assertEquals(0, keys("a").page)
    }

    @Test
    fun associationFollowsCommitsAndEndsOnOtherKeys() {
        keys("wo")
        var s = e.process(12, 0)
        assertEquals("我", s.commit)
        // Committing 我 offers endings such as 们, which commit directly. Typing n then ends
        // association and starts composing.
        assertTrue(s.associating)
        s = e.process(12, s.texts().indexOf("们"))
        assertEquals("们", s.commit)
        s = keys("n")
        assertFalse(s.associating)
        assertEquals("n", s.composing)
        keys("i"); e.process(3, 0)
        // With association showing after space, backspace still returns "\b", and the discard
        // action leaves association off.
        assertEquals("\b", e.process(2, 0).commit.also { assertFalse(e.process(5, 0).associating) })
    }

    @Test
    fun punctuationAndCapitalsCommitPendingCandidateFirst() {
        keys("ni")
        assertEquals("你，", e.process(1, ','.code).commit)
        keys("ni")
        // A capital is not pinyin on 26 keys, so it first commits the pending candidate.
        assertEquals("你A", keys("A").commit)
        assertEquals("。", keys(".").commit)
        e.process(5, 0)
        keys("ni")
        val s = e.process(5, 0)
        assertEquals(null to "", s.commit to s.preedit)
    }

    @Test
    fun englishModeCommitsEverythingAsTyped() {
        keys("ni")
        var s = e.process(10, 0)
        assertEquals("ni", s.commit)
        assertTrue(s.ascii)
        // In English mode every key, including space, enter and backspace, returns its own
        // character.
        assertEquals(listOf("a", ".", " ", "\n", "\b"),
            listOf(keys("a"), keys("."), e.process(3, 0), e.process(4, 0), e.process(2, 0)).map { it.commit })
        s = e.process(10, 0)
        assertFalse(s.ascii)
    }

    @Test
    fun nineKeySyllablesPickAndUnpick() {
        e.nineKey = true
        var s = keys("64")
        // mi and ni both spell 64 while o spells only 6, so the two come first.
        assertEquals(listOf("mi", "ni", "o"), s.syllableChoices.take(3))
        assertEquals("ni", s.composingDisplay)
        s = keys("26")
        s = e.process(13, s.syllableChoices.indexOf("ni"))
        assertEquals(listOf("ni") to "26", s.confirmedSyllables to s.composing)
        assertTrue(s.composingDisplay.startsWith("ni'"))
        s = e.process(14, 0)
        // Releasing index 0 returns every confirmed syllable to the input.
        assertEquals(emptyList<String>() to "6426", s.confirmedSyllables to s.composing)
    }

    @Test
    fun nineKeyZeroAndOne() {
        e.nineKey = true
        assertEquals("0", keys("0").commit)
        assertEquals("ni'26", keys("64026").composingDisplay)
        e.process(5, 0)
        keys("96")
        var s = keys("1")
        assertEquals("我" to "1", s.commit to s.composing)
        assertEquals(listOf("，", "。", "？", "！"), s.texts())
        s = e.process(3, 0)
        assertEquals("，", s.commit)
        e.nineKey = false
        // On 26 keys a digit is not pinyin and commits at once.
        assertEquals("2", keys("2").commit)
    }

    @Test
    fun nineKeyBackspaceOrder() {
        e.nineKey = true
        keys("96")
        // Action 0 only rebuilds the snapshot, and is used here to read choices and candidates.
        e.process(13, e.process(0, 0).syllableChoices.indexOf("wo"))
        keys("636")
        var s = e.process(12, e.process(0, 0).texts().indexOf("我"))
        assertEquals("我" to "636", s.confirmed to s.composing)
        s = e.process(13, s.syllableChoices.indexOf("men"))
        // The first backspace releases the confirmed men before touching the digits.
        s = e.process(2, 0)
        assertEquals(emptyList<String>() to "636", s.confirmedSyllables to s.composing)
        repeat(3) { s = e.process(2, 0) }
        assertEquals("" to "我", s.composing to s.confirmed)
        s = e.process(2, 0)
        // Undoing the pick of 我 restores its syllable as the digits 96.
        assertEquals("96" to "", s.composing to s.confirmed)
        e.process(2, 0); e.process(2, 0)
        assertEquals("\b", e.process(2, 0).commit)
    }
}
