/*
 * Robolectric tests that drive the real SettingsActivity and keyboard by tapping buttons found by
 * label, then read what the service committed into the try-input field. Each test gets a fresh
 * activity and a keyboard bound to that field.
 */
package app.soltario

import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 启动设置页与键盘，按键后读试打框里的文字。 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val activity = Robolectric.setupActivity(SettingsActivity::class.java)
    private val edit: EditText = activity.findViewById(R.id.try_input)
    private var pad = startKeyboard()

    private fun startKeyboard(): ImePad {
        // Points the update check started by service creation at a local port instead of the
        // bundled default address.
        UpdateChecker.setManifestUrl(activity, "http://127.0.0.1:9/")
        val ime = Robolectric.buildService(SoltaRioService::class.java).create().get()
        val pad = ime.onCreateInputView() as ImePad
        val info = EditorInfo()
        val ic = edit.onCreateInputConnection(info)
        // doStartInput is invoked by reflection to attach the service to the field's
        // InputConnection, so committed text lands in edit.
        InputMethodService::class.java.getDeclaredMethod("doStartInput", InputConnection::class.java,
            EditorInfo::class.java, Boolean::class.javaPrimitiveType).apply { isAccessible = true }.invoke(ime, ic, info, false)
        return pad
    }

    private fun find(v: View, label: String): Button? = when {
        // Keys may carry a second label line, so only the first line is compared. The first match
        // in a depth-first walk wins.
        v is Button && v.text.split("\n")[0] == label -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), label) }
        else -> null
    }

    private fun tap(vararg labels: String) = labels.forEach { find(pad, it)!!.performClick() }

    private fun type(keys: String) = keys.forEach { tap(it.toString()) }

    private fun text() = edit.text.toString()

    @Test
    fun settingsScreenShowsVersionAndKeyboardStatus() {
        assertEquals("当前版本 0.1.6 (7)", activity.findViewById<TextView>(R.id.current_version).text)
        val status = activity.findViewById<TextView>(R.id.ime_status)
        assertTrue(status.text.startsWith("砚盘还没在系统里打开"))
        // Picking the keyboard before it is enabled asks to enable it first and opens the input
        // method settings.
        activity.findViewById<Button>(R.id.btn_pick_ime).performClick()
        assertTrue(status.text.startsWith("请先点上面「启用砚盘」"))
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        val imm = activity.getSystemService(InputMethodManager::class.java)
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(InputMethodInfo("app.soltario", "app.soltario.SoltaRioService", "砚盘", null)))
        val other = Robolectric.setupActivity(SettingsActivity::class.java)
        assertTrue(other.findViewById<TextView>(R.id.ime_status).text.startsWith("砚盘已启用"))
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "app.soltario/.SoltaRioService")
        val current = Robolectric.setupActivity(SettingsActivity::class.java)
        current.findViewById<Button>(R.id.btn_pick_ime).performClick()
        assertTrue(current.findViewById<TextView>(R.id.ime_status).text.startsWith("砚盘已是当前键盘"))
    }

    @Test
    fun manifestUrlExtraFillsAndSavesTheField() {
        val intent = Intent(activity, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_MANIFEST_URL, "http://127.0.0.1:1/m.json")
        // The extra both fills the field and saves the address that UpdateChecker reads.
        val opened = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        assertEquals("http://127.0.0.1:1/m.json", opened.findViewById<EditText>(R.id.manifest_url).text.toString())
        assertEquals("http://127.0.0.1:1/m.json", UpdateChecker.manifestUrl(activity))
    }

    @Test
    fun pinyinOn26Keys() {
        type("nihao")
        // The pending composition shows in the field as split syllables.
        assertEquals("ni'hao", text())
        // The first space picks 你, the second commits 你好, and then the full-width comma follows.
        tap("空格", "空格", "，")
        assertEquals("你好，", text())
        type("wo"); tap("我"); type("men"); tap("空格")
        assertEquals("你好，我们", text())
        // Backspace leaves "n", and enter commits it raw before the shifted A.
        type("ni"); tap("⌫", "回车", "⇧", "A"); type("b")
        assertEquals("你好，我们nAb", text())
    }

    @Test
    fun nineKeyPinyin() {
        // Switches to nine keys, types 9 and 6, confirms the syllable wo and commits 我 with space.
        tap("26键", "9", "6", "wo", "空格")
        assertEquals("我", text())
        // 1 lists punctuation, space commits its first entry, and 0 with nothing pending is
        // committed as a digit.
        tap("1", "空格", "0")
        assertEquals("我，0", text())
    }

    @Test
    fun layoutSwitchIsRememberedAndResetsComposition() {
        // Switching layouts discards the composition without committing it.
        type("ni"); tap("26键")
        assertEquals("", text())
        // A new keyboard reads the saved layout, and its button is labelled with the layout in
        // use.
        pad = startKeyboard()
        assertTrue(find(pad, "9键") != null)
        tap("9键")
        assertTrue(find(startKeyboard(), "26键") != null)
    }

    @Test
    fun englishModeCommitsKeysAsTyped() {
        // In English mode the comma key commits a plain comma. After EN switches back, 。 first
        // commits 你 from "ni".
        tap("中"); type("hi"); tap("，", "空格", "EN"); type("ni"); tap("。")
        assertEquals("hi, 你。", text())
    }

    @Test
    fun numberAndSymbolLayersCommitAsTyped() {
        // Number and symbol layers commit keys directly on both layouts.
        tap("123", "7", "@", "符号", "#", "abc", "？")
        tap("26键", "123", "2", "符号", "&", "？", "空格")
        assertEquals("7@#？2&？ ", text())
    }
}
