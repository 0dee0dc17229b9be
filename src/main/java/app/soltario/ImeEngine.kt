/*
 * Turns key actions into committed text plus a snapshot for the keyboard. load() fills the
 * character and phrase lists once. Each process() call then edits the composition (composing,
 * confirmedSyllables, picks) and usually calls refresh(), which aligns every entry with stream()
 * through match() and sorts the hits. The result is packed into an ImeSnap. Composed text goes out
 * through commit(), which wipes the composition and may load phrase endings as association
 * candidates.
 */
package app.soltario

import java.nio.charset.Charset

/**
 * 拼音引擎：26 键与九键组字、候选分页、联想与中英切换。
 * 词库取自 pinyin4j 的 pinyindb，单字按 common_chars.txt 的常用度排序，其余按 GB2312 码序。
 */
class ImeEngine {
    private class Entry(val text: String, val syls: List<String>)

    /** 词条与输入对齐的结果：cover 为覆盖到的输入位置，reading 为它读出的字母。 */
    private class Match(val entry: Entry, val cover: Int, val partial: Boolean, val reading: String)

    var nineKey = false
    var ready = false
        private set

    private val chars = ArrayList<Entry>()
    private val phrases = ArrayList<Entry>()
    private val syllables = sortedSetOf<String>()
    /**
     * Maps a phrase's first character to the rest of each phrase that starts with it, in file
     * order without repeats. commit() reads it for association.
     */
    private val endings = HashMap<Char, MutableSet<String>>()

    /**
     * On 26 keys this holds letters and apostrophes. On nine keys it holds digits, where 0
     * separates syllables and a lone 1 asks for punctuation.
     */
    private var composing = ""
    private val confirmedSyllables = ArrayList<String>()
    private val picks = ArrayList<Entry>()
    private var cands: List<Match> = emptyList()
    private var page = 0
    private var ascii = false
    private var associating = false

    /** 从 classpath 读词库；读完 ready 为 true。 */
    fun load() {
        val loader = ImeEngine::class.java.classLoader!!
        fun lines(path: String) = loader.getResourceAsStream(path)!!.bufferedReader().use { it.readLines() }
        // A character's rank is its index in the joined common list. A character not in that list
        // falls back to its two-byte GB2312 code, high byte first.
        val common = lines("app/soltario/common_chars.txt").joinToString("").withIndex().associate { (i, c) -> c to i }
        val gb = Charset.forName("GB2312")
        // Reads the comma list inside the parentheses, replaces u: with v and drops trailing tone
        // digits, so lu:4 becomes lv.
        fun readings(line: String) = line.substringAfter('(').substringBefore(')').split(',')
            .map { it.replace("u:", "v").trimEnd { c -> c.isDigit() } }
        fun valid(s: String) = s != "none" && SYLLABLE.matches(s)

        val ranked = ArrayList<Pair<Int, Entry>>()
        for (line in lines("pinyindb/unicode_to_hanyu_pinyin.txt")) {
            val ch = line.substringBefore(' ').toInt(16).toChar()
            if (!gb.newEncoder().canEncode(ch)) continue
            val code = ch.toString().toByteArray(gb).let { (it[0].toInt() and 255) shl 8 or (it[1].toInt() and 255) }
            for (s in readings(line).distinct()) if (valid(s)) ranked += (common[ch] ?: code) to Entry(ch.toString(), listOf(s))
        }
        ranked.sortedBy { it.first }.mapTo(chars) { it.second }
        chars.mapTo(syllables) { it.syls[0] }
        for (line in lines("pinyindb/multi_pinyin.txt")) {
            val word = line.substringBefore(' ')
            val syls = readings(line)
            if (word.length != syls.size || !syls.all(::valid) || !gb.newEncoder().canEncode(word)) continue
            phrases += Entry(word, syls)
            endings.getOrPut(word[0]) { LinkedHashSet() } += word.substring(1)
        }
        ready = true
    }

    /**
     * Action 1 types arg as a character, 2 is backspace, 3 space, 4 enter and 5 discards. 7 and 8
     * page, 10 toggles English, 12 picks candidate arg on the page, and 13 and 14 confirm and
     * release nine-key syllables. Any other code only refreshes.
     */
    fun process(action: Int, arg: Int): ImeSnap {
        // 联想中只有翻页和选词留在联想里，其余按键先结束联想再照常处理。
        if (associating && action != 7 && action != 8 && action != 12) associating = false
        val commit = when (action) {
            1 -> type(arg.toChar())
            2 -> back()
            // Space takes the page's first candidate, commits the raw letters when there is none,
            // and is a plain space when nothing is composed.
            3 -> if (!active()) " " else if (cands.isEmpty()) commit(letters()) else pick(cands[page * PAGE])
            4 -> if (active()) commit(letters()) else "\n"
            5 -> { clear(); null }
            7 -> { page--; null }
            8 -> { page++; null }
            10 -> (if (active()) commit(letters()) else null).also { ascii = !ascii; associating = false }
            12 -> cands.getOrNull(page * PAGE + arg)?.let { pick(it) }
            13 -> { pickSyllable(arg); null }
            14 -> { unpick(arg); null }
            else -> null
        }
        if (!associating && action != 7 && action != 8) refresh()
        val total = (cands.size + PAGE - 1) / PAGE
        // With 13 candidates, (13 + 5) / 6 gives 3 pages, so page is held within 0 to 2; with no
        // candidates it stays 0.
        page = page.coerceIn(0, maxOf(total - 1, 0))
        return ImeSnap(
            commit, composing, display(), confirmed(), cands.drop(page * PAGE).take(PAGE).map { ImeCand(it.entry.text) },
            choices(), confirmedSyllables.toList(), picks.flatMap { it.syls }, ascii, associating, page, total,
        )
    }

    private fun active() = composing.isNotEmpty() || confirmedSyllables.isNotEmpty() || picks.isNotEmpty()

    private fun type(c: Char): String? {
        if (ascii) return c.toString()
        if (nineKey && c in '0'..'9') return typeDigit(c)
        if (!nineKey && (c in 'a'..'z' || c == '\'' && composing.isNotEmpty())) {
            composing += c
            return null
        }
        // Other keys commit the composition via flush() and then themselves, with , . ? ! made
        // full-width: "ni" then ',' commits "你，".
        val head = if (active()) flush() else ""
        return commit(head + (PUNCT[c] ?: c))
    }

    private fun typeDigit(c: Char): String? {
        // 1 给出标点候选；之前的组字（包括未选的标点）先上屏。
        val head = if (composing == "1" || c == '1' && active()) flush() else ""
        // flush() may have started association, so it is switched off here to let refresh() list
        // candidates for the new digit. For example, 96 then 1 commits 我 and shows the four marks.
        associating = false
        if (c == '0' && !active()) return head + "0"
        composing += c
        return head.ifEmpty { null }
    }

    private fun back(): String? {
        when {
            composing.isNotEmpty() -> composing = composing.dropLast(1)
            confirmedSyllables.isNotEmpty() -> unpick(confirmedSyllables.lastIndex)
            // Undoing a pick puts its syllables back as input, as digits on nine keys.
            picks.isNotEmpty() -> composing = picks.removeAt(picks.lastIndex).syls.joinToString("") { if (nineKey) digits(it) else it }
            else -> return "\b"
        }
        return null
    }

    /** 选词：覆盖全部输入时上屏，否则记为已选，余下的继续组字。 */
    private fun pick(m: Match): String? {
        if (associating) return commit(m.entry.text)
        picks += m.entry
        val s = stream()
        if (s.substring(m.cover).all(::sep)) return commit(confirmed())
        // Counts the covered keys, subtracts the confirmed syllables the entry used, then skips
        // that many non-separator keys in composing. For example, 你 covering 2 of "ni'hao" leaves
        // "hao".
        var n = s.substring(0, m.cover).count { !sep(it) }
        repeat(minOf(m.entry.syls.size, confirmedSyllables.size)) { n -= confirmedSyllables.removeAt(0).length }
        var i = 0
        while (n > 0) if (!sep(composing[i++])) n--
        composing = composing.substring(i).trimStart('\'', '0')
        return null
    }

    /** 组字中遇到其他字符：依次选第一个候选直到上屏，没有候选时上屏字母。 */
    private fun flush(): String {
        // Each pass picks the page's first candidate. A pick that does not commit shortens the
        // input, and refresh() rebuilds candidates for the rest.
        while (true) {
            val m = cands.getOrNull(page * PAGE) ?: return commit(letters())
            pick(m)?.let { return it }
            refresh()
        }
    }

    private fun pickSyllable(i: Int) {
        val s = choices().getOrNull(i) ?: return
        confirmedSyllables += s
        // There is one digit per letter, so the syllable length is the number of digits consumed:
        // ni taken from "6426" leaves "26".
        composing = composing.trimStart('0').drop(s.length).trimStart('0')
    }

    private fun unpick(i: Int) {
        if (i !in confirmedSyllables.indices) return
        // The syllable at i and all after it go back in front of composing as digits. tail is a
        // view, so clearing it shortens the list.
        val tail = confirmedSyllables.subList(i, confirmedSyllables.size)
        composing = tail.joinToString("") { digits(it) } + composing
        tail.clear()
    }

    private fun commit(text: String): String {
        clear()
        val next = if (ascii) null else text.lastOrNull()?.let { endings[it] }
        associating = !next.isNullOrEmpty()
        if (next != null && associating) {
            cands = next.map { Match(Entry(it, emptyList()), 0, false, "") }
            page = 0
        }
        return text
    }

    private fun clear() {
        composing = ""
        confirmedSyllables.clear()
        picks.clear()
    }

    private fun confirmed() = picks.joinToString("") { it.text }

    /**
     * Picked words plus the shown letters: 你 picked with "hao" pending gives "你hao".
     */
    private fun letters() = confirmed() + display().replace("'", "")

    /** 用来对齐词条的输入：26 键为切好的音节，九键为已确认音节加未定的数字，都以 ' 分隔。 */
    private fun stream(): String =
        if (nineKey) (confirmedSyllables + composing).filter { it.isNotEmpty() }.joinToString("'")
        else composing.split('\'').joinToString("'") { split(it).joinToString("'") }

    /** 贪心切成最长的已知音节；切不出音节处取能作音节开头的最长一段。 */
    private fun split(seg: String): List<String> {
        // Takes the longest known syllable first: "nihao" tries nihao, niha and nih before ni,
        // then hao. An unknown piece keeps the longest prefix that some syllable starts with, down
        // to one letter, so "wom" becomes wo, m and the loop always advances.
        val out = ArrayList<String>()
        var i = 0
        while (i < seg.length) {
            var j = seg.length
            while (j > i + 1 && seg.substring(i, j) !in syllables) j--
            if (seg.substring(i, j) !in syllables) {
                j = seg.length
                while (j > i + 1 && syllables.none { it.startsWith(seg.substring(i, j)) }) j--
            }
            out += seg.substring(i, j)
            i = j
        }
        return out
    }

    /**
     * Nine keys show the first candidate's reading, then the uncovered digits with 0 as an
     * apostrophe. "64026" shows "ni'26" when that candidate reads ni, or "64'26" without a
     * reading.
     */
    private fun display(): String {
        val s = stream()
        if (!nineKey) return s
        val m = cands.firstOrNull()?.takeIf { it.reading.isNotEmpty() && !associating }
            ?: return s.replace('0', '\'')
        val rest = s.substring(m.cover).trimStart('\'', '0').replace('0', '\'')
        return if (rest.isEmpty()) m.reading else m.reading + "'" + rest
    }

    private fun choices(): List<String> {
        // Uses the digits between any leading 0s and the next 0. It offers syllables whose digit
        // spelling is a prefix of those digits, longest first, and the sort is stable, so "64"
        // gives mi and ni before o.
        val d = composing.trimStart('0').substringBefore('0')
        if (!nineKey || associating || d.isEmpty() || d.startsWith("1")) return emptyList()
        return syllables.filter { d.startsWith(digits(it)) }.sortedByDescending { it.length }
    }

    private fun refresh() {
        page = 0
        val s = stream()
        // Phrases come before single characters, then longer cover, then full before partial. The
        // sort is stable, so ties keep dictionary rank, and distinctBy keeps the best copy of a
        // text matched under several readings.
        cands = when {
            !ready || ascii || s.isEmpty() -> emptyList()
            nineKey && composing == "1" -> "，。？！".map { Match(Entry(it.toString(), emptyList()), 1, false, "") }
            else -> (phrases.asSequence() + chars.asSequence()).mapNotNull { match(it, s) }
                .sortedWith(compareBy({ it.entry.text.length == 1 }, { -it.cover }, { it.partial }))
                .distinctBy { it.entry.text }.toList()
        }
    }

    /** 词条的音节依次对齐输入；最后一个音节可只打出开头。字母处音节须止于分隔处，数字处不限。 */
    private fun match(e: Entry, s: String): Match? {
        // A key matches a syllable letter if it is that letter or its digit in KEYS. Only the last
        // syllable may end early, which marks the match partial. A full letter syllable needs a
        // separator after it, but a digit one does not, so 你 matches "6426" with cover 2. Stream
        // "wo'm" matches 我们 as partial, cover 4, reading "wo'm".
        var pos = 0
        var partial = false
        val reading = StringBuilder()
        for ((j, syl) in e.syls.withIndex()) {
            while (pos < s.length && sep(s[pos])) pos++
            if (pos == s.length) return null
            var k = 0
            while (k < syl.length && pos < s.length && (s[pos] == syl[k] || s[pos] == KEYS[syl[k] - 'a'])) { k++; pos++ }
            if (k < syl.length) {
                if (pos < s.length || j < e.syls.lastIndex) return null
                partial = true
            } else if (pos < s.length && !sep(s[pos]) && !s[pos - 1].isDigit()) return null
            if (j > 0) reading.append('\'')
            reading.append(syl, 0, k)
        }
        return Match(e, pos, partial, reading.toString())
    }

    private fun sep(c: Char) = c == '\'' || c == '0'

    private fun digits(syl: String) = syl.map { KEYS[it - 'a'] }.joinToString("")

    companion object {
        private const val PAGE = 6
        private const val KEYS = "22233344455566677778889999"
        private val SYLLABLE = Regex("[a-z]*[aeiouv][a-z]*")
        private val PUNCT = mapOf(',' to '，', '.' to '。', '?' to '？', '!' to '！')
    }
}
