/*
 * Builds the on-screen keyboard view for SoltaRioService. From top to bottom it stacks a candidate
 * strip, a hint line, a syllable row that is usually hidden, a tool row, and a key area with a
 * side punctuation column next to either a 3-column grid or QWERTY rows. Each key area has ABC,
 * NUM and SYM layers. Every key press goes through send, which calls ime.engine.process with an
 * action code and an argument. applySnap then applies the returned ImeSnap to the current
 * InputConnection and redraws everything except the main keys. The private fields nineKey, layer,
 * shift, ascii and lastSnap drive all rendering. Only render rebuilds the main key area.
 */
package app.soltario

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/** 自绘键盘：九键 / 26 键全键盘，另有数字层与符号层。 */
class ImePad(private val ime: SoltaRioService) : LinearLayout(ime) {
    /**
     * Changing the layer has no visible effect until render() rebuilds the main keys.
     */
    private enum class Layer { ABC, NUM, SYM }

    /**
     * Candidate buttons are rebuilt by refreshCands after every engine result; the scroll wrapper
     * lets long lists scroll instead of squeezing.
     */
    private val candRow = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    /**
     * Text is set only in renderTools.
     */
    private val hint = TextView(context).apply {
        setTextColor(0xFF93C5FD.toInt()); textSize = 13f
        setPadding(dp(4), 0, dp(4), dp(4))
    }
    private val sylRow: LinearLayout = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    /**
     * Visibility and height (0 or 32dp) are switched together by renderSylRow, so the row takes no
     * space while hidden.
     */
    private val sylScroll: HorizontalScrollView = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        visibility = GONE
        addView(sylRow, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }
    /**
     * Order matters: renderTools reads child 0 as the language button and child 1 as the layout
     * button by index.
     */
    private val tools = LinearLayout(context).apply {
        orientation = HORIZONTAL
        // The label follows ascii, which applySnap copies from the snapshot returned by send.
        val zhEn = toolBtn("中") {
            send(10)
            renderTools()
        }
        addView(zhEn, weight())
        // The new mode is persisted and pushed into the engine before send(5), so the engine
        // handles that action in the new mode. The layer is reset to ABC and shift is cleared,
        // because the main keys change completely.
        val nine = toolBtn("26键") {
            nineKey = !nineKey
            BoardPrefs.setNineKey(context, nineKey)
            ime.engine.nineKey = nineKey
            send(5)
            layer = Layer.ABC
            shift = false
            render()
        }
        nine.tag = "layout"
        addView(nine, weight())
    }
    private val side = LinearLayout(context).apply {
        orientation = VERTICAL
    }
    private val main = LinearLayout(context).apply {
        orientation = VERTICAL
    }

    /**
     * Starts from the stored preference; init copies it into the engine so both agree before the
     * first render.
     */
    private var nineKey = BoardPrefs.nineKey(ime)
    private var layer = Layer.ABC
    private var shift = false
    private var ascii = false
    /**
     * Null until the first engine call; until then the hint, syllable row and onEnter behave as if
     * nothing is being composed.
     */
    private var lastSnap: ImeSnap? = null

    init {
        orientation = VERTICAL
        setBackgroundColor(0xFF111827.toInt())
        val pad = dp(8)
        setPadding(pad, pad, pad, pad)
        // Fixed height in dp; for example, 348dp at density 2.0 gives 696px.
        layoutParams = LayoutParams(MATCH_PARENT, dp(KEYBOARD_H))
        minimumHeight = dp(KEYBOARD_H)

        addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(candRow, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }, LayoutParams(MATCH_PARENT, dp(44)))
        addView(hint, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // 提示行之下、工具行之上：音节行，常态隐藏，由 renderSylRow 决定是否显示。
        addView(sylScroll, LayoutParams(MATCH_PARENT, 0))
        addView(tools, LayoutParams(MATCH_PARENT, dp(40)))
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            addView(side, LayoutParams(dp(46), MATCH_PARENT))
            addView(main, LayoutParams(0, MATCH_PARENT, 1f))
        }, LayoutParams(MATCH_PARENT, 0, 1f))

        ime.engine.nineKey = nineKey
        render()
    }

    /**
     * Full rebuild, used when layout, layer or shift changes. main is emptied first so the key
     * renderer adds to an empty container.
     */
    private fun render() {
        renderTools()
        renderSide()
        renderSylRow()
        main.removeAllViews()
        if (nineKey) renderT9() else renderQwerty()
    }

    private fun renderTools() {
        (tools.getChildAt(0) as Button).text = if (ascii) "EN" else "中"
        (tools.getChildAt(1) as Button).text = if (nineKey) "9键" else "26键"
        val snap = lastSnap
        // Precedence: an unloaded dictionary wins, then any non-empty preedit, then a description
        // of the current mode.
        hint.text = when {
            !ime.engine.ready -> "词库未加载"
            snap != null && snap.preedit.isNotEmpty() -> snap.preedit
            ascii -> "英文"
            nineKey -> "9键，2–9 组字，空格上屏"
            else -> "拼音，空格上屏"
        }
    }

    /** 左侧快捷列（逗号/句号/问号/叹号/空格）。 */
    private fun renderSide() {
        side.removeAllViews()
        side.layoutParams = LayoutParams(dp(46), MATCH_PARENT)
        for ((label, half) in listOf("，" to ",", "。" to ".", "？" to "?", "！" to "!", "空格" to " ")) {
            // The space entry goes to onSpace; the others send their half-width ASCII character to
            // the engine.
            val btn = keyBtn(label, 15f) { if (half == " ") onSpace() else typePunct(half) }
            side.addView(btn, LayoutParams(MATCH_PARENT, 0, 1f).apply { setMargins(0, dp(2), dp(4), dp(2)) })
        }
        side.requestLayout()
    }

    private fun renderSylRow() {
        sylRow.removeAllViews()
        val snap = lastSnap
        // While the engine is associating, both lists count as empty, so the row hides.
        val confirmed = if (snap != null && !snap.associating) snap.confirmedSyllables else emptyList()
        val choices = if (snap != null && !snap.associating) snap.syllableChoices else emptyList()
        // The row shows only on the ABC layer in Chinese mode with at least one syllable.
        val show = layer == Layer.ABC && !ascii && (confirmed.isNotEmpty() || choices.isNotEmpty())
        if (!show) {
            sylScroll.visibility = GONE
            sylScroll.layoutParams = LayoutParams(MATCH_PARENT, 0)
            return
        }
        sylScroll.visibility = VISIBLE
        sylScroll.layoutParams = LayoutParams(MATCH_PARENT, dp(32))
        // 先列已确认音节，再列可选音节
        confirmed.forEachIndexed { i, py ->
            val btn = keyBtn(py, 12f) { send(14, i) }
            btn.setTextColor(0xFF93C5FD.toInt())
            sylRow.addView(btn, LayoutParams(WRAP_CONTENT, dp(28)).apply { marginEnd = dp(6) })
        }
        choices.forEachIndexed { i, py ->
            val btn = keyBtn(py, 12f) { send(13, i) }
            sylRow.addView(btn, LayoutParams(WRAP_CONTENT, dp(28)).apply { marginEnd = dp(6) })
        }
    }

    private fun renderQwerty() {
        val rows = when (layer) {
            Layer.NUM -> listOf(
                "1234567890".map { it.toString() },
                listOf("-", "/", ":", ";", "(", ")", "¥", "@", "\""),
                listOf("符号", "'", "⌫"), listOf("abc", "回车"),
            )
            Layer.SYM -> listOf(
                listOf("[", "]", "{", "}", "#", "%", "^", "*", "+", "="),
                listOf("_", "\\", "|", "~", "<", ">", "€", "£", "•"),
                listOf("123", "、", "⌫"), listOf("abc", "回车"),
            )
            Layer.ABC -> listOf(
                "qwertyuiop".map { it.toString() },
                "asdfghjkl".map { it.toString() },
                listOf("⇧") + "zxcvbnm".map { it.toString() } + listOf("⌫"),
                listOf("123", "回车"),
            )
        }
        rows.forEachIndexed { i, row ->
            val r = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // The middle ABC row has 9 keys instead of 10 and is inset by 12dp on each side.
                if (i == 1 && layer == Layer.ABC) setPadding(dp(12), 0, dp(12), 0)
            }
            // ⇧ and ⌫ are single characters, so they are listed explicitly. For example, the third
            // ABC row totals 7×1 + 2×1.35 = 9.7 weight.
            row.forEach { k -> r.addView(qwertyBtn(k), weight(if (k.length > 1 || k == "⇧" || k == "⌫") 1.35f else 1f)) }
            main.addView(r, LayoutParams(MATCH_PARENT, 0, 1f).apply { setMargins(0, dp(3), 0, 0) })
        }
    }

    private fun renderT9() {
        // An empty action means the key text is typed; otherwise onT9 treats it as a command.
        data class Cell(val key: String, val sub: String = "", val action: String = "")

        val cells = when (layer) {
            Layer.NUM -> listOf(
                Cell("1"), Cell("2"), Cell("3"),
                Cell("4"), Cell("5"), Cell("6"),
                Cell("7"), Cell("8"), Cell("9"),
                Cell("abc", action = "abc"), Cell("符号", action = "sym"), Cell("0"), Cell("⌫", action = "back"),
            )
            Layer.SYM -> listOf(
                Cell("@"), Cell("#"), Cell("%"),
                Cell("&"), Cell("*"), Cell("+"),
                Cell("="), Cell("/"), Cell("_"),
                Cell("abc", action = "abc"), Cell("123", action = "num"), Cell("…"), Cell("⌫", action = "back"),
            )
            Layer.ABC -> listOf(
                Cell("1", "，。？"), Cell("2", "ABC"), Cell("3", "DEF"),
                Cell("4", "GHI"), Cell("5", "JKL"), Cell("6", "MNO"),
                Cell("7", "PQRS"), Cell("8", "TUV"), Cell("9", "WXYZ"),
                Cell("123", action = "num"), Cell("0", "分词"), Cell("⌫", action = "back"),
            )
        }
        val grid = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val cols = 3
        var i = 0
        // Cells are grouped into rows of 3. ABC has 12 cells and fills four rows. NUM and SYM have
        // 13, so the fifth row holds only ⌫, which then takes the full width as the row's only
        // weighted child.
        while (i < cells.size) {
            val r = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            repeat(cols) { if (i < cells.size) r.addView(t9Btn(cells[i].key, cells[i].sub, cells[i].action), weight()); i++ }
            grid.addView(r, LayoutParams(MATCH_PARENT, 0, 1f).apply { setMargins(0, dp(4), 0, 0) })
        }
        main.addView(grid, LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    private fun qwertyBtn(key: String): Button {
        // Shift only affects the labels of a–z keys.
        val label = if (shift && key.length == 1 && key[0] in 'a'..'z') key.uppercase() else key
        val size = if (key.length == 1) 17f else 13f
        return keyBtn(label, size) { onQwerty(key) }
    }

    private fun t9Btn(key: String, sub: String, action: String): Button {
        val b = keyBtn(key, 18f) { onT9(key, action) }
        // The sub label becomes a second line of the button text.
        if (sub.isNotEmpty()) b.append("\n$sub")
        return b
    }

    private fun onQwerty(key: String) {
        when (key) {
            "⇧" -> { shift = !shift; render(); return }
            "⌫" -> { onBack(); return }
            "123" -> { layer = Layer.NUM; shift = false; render(); return }
            "符号" -> { layer = Layer.SYM; render(); return }
            "abc" -> { layer = Layer.ABC; render(); return }
            "回车" -> { onEnter(); return }
        }
        // Shift is one-shot: a shifted letter clears it and re-renders lowercase labels before the
        // uppercase character is sent.
        val c = if (shift && key.length == 1 && key[0] in 'a'..'z') key.uppercase().also { shift = false; render() } else key
        typeFromPad(c)
    }

    private fun onT9(key: String, action: String) {
        when (action) {
            "abc" -> { layer = Layer.ABC; render(); return }
            "num" -> { layer = Layer.NUM; render(); return }
            "sym" -> { layer = Layer.SYM; render(); return }
            "back" -> { onBack(); return }
        }
        // On the ABC grid this sends the digit on the key face.
        typeFromPad(key)
    }

    /** 九键模式下在数字/符号层按键时，临时让引擎按全键处理该字符。 */
    private fun typeFromPad(ch: String) {
        if (ch.isEmpty()) return
        // Applies only to NUM/SYM keys in nine-key mode. The engine flag is restored right after,
        // so ABC-layer digits still get nine-key handling.
        val saved = nineKey && layer != Layer.ABC
        if (saved) ime.engine.nineKey = false
        // Only the first character of the key text is sent.
        sendChar(ch[0])
        if (saved) ime.engine.nineKey = true
    }

    private fun sendChar(ch: Char) {
        // The character's code is passed as the argument of engine action 1.
        send(1, ch.code)
    }

    /** 标点按半角字符直接送入引擎。 */
    private fun typePunct(half: String) {
        if (half.isNotEmpty()) sendChar(half[0])
    }

    private fun onSpace() = send(3)

    private fun onBack() = send(2)

    /** 有组字时交引擎处理回车；否则执行输入框的编辑动作，没有动作时仍交引擎。 */
    private fun onEnter() {
        val snap = lastSnap
        if (snap != null && snap.preedit.isNotEmpty()) { send(4); return }
        // Without an input connection, enter does nothing.
        val ic = ime.currentInputConnection ?: return
        // Only the action bits of imeOptions are kept; a missing EditorInfo counts as
        // IME_ACTION_NONE.
        val action = ime.currentInputEditorInfo?.imeOptions?.and(EditorInfo.IME_MASK_ACTION) ?: EditorInfo.IME_ACTION_NONE
        if (action != EditorInfo.IME_ACTION_UNSPECIFIED && action != EditorInfo.IME_ACTION_NONE) ic.performEditorAction(action)
        else send(4)
    }

    private fun send(action: Int, arg: Int = 0) {
        // Every engine interaction passes through here, so the UI is refreshed after each result.
        applySnap(ime.engine.process(action, arg))
    }

    private fun pick(index: Int) {
        send(12, index)
    }

    /**
     * Applies a snapshot: stores it, copies ascii, edits the text field, then redraws the
     * candidate, tool, side and syllable rows. The main keys are left as they are.
     */
    private fun applySnap(snap: ImeSnap) {
        lastSnap = snap
        ascii = snap.ascii
        val ic = ime.currentInputConnection
        if (ic != null) {
            // A commit of "\b" deletes one character before the cursor. A null or empty commit
            // commits nothing.
            if (snap.commit == "\b") ic.deleteSurroundingText(1, 0) else if (!snap.commit.isNullOrEmpty()) ic.commitText(snap.commit, 1)
            // An empty preedit clears and ends composition. Anything else replaces the underlined
            // composing text, with the cursor placed after it.
            ic.setComposingText(snap.preedit, 1)
            if (snap.preedit.isEmpty()) ic.finishComposingText()
        }
        refreshCands(snap)
        renderTools()
        renderSide()
        renderSylRow()
    }

    private fun refreshCands(snap: ImeSnap) {
        candRow.removeAllViews()
        // Page arrows appear only when there is more than one page. Candidate buttons pass their
        // index within the shown page to pick.
        if (snap.totalPages > 1) {
            candRow.addView(keyBtn("‹", 16f) { send(7) }, LayoutParams(dp(36), dp(36)))
        }
        snap.candidates.forEachIndexed { i, c ->
            candRow.addView(keyBtn(c.text, 16f) { pick(i) }, LayoutParams(WRAP_CONTENT, dp(36)).apply { marginEnd = dp(8) })
        }
        if (snap.totalPages > 1) {
            candRow.addView(keyBtn("›", 16f) { send(8) }, LayoutParams(dp(36), dp(36)))
        }
    }

    private fun toolBtn(label: String, click: () -> Unit): Button = keyBtn(label, 13f, click).apply {
        setTypeface(typeface, android.graphics.Typeface.BOLD)
    }

    /**
     * Every button in the pad is built here, so all keys share the same look and click wiring.
     */
    private fun keyBtn(label: String, sizeSp: Float, click: () -> Unit): Button = Button(context).apply {
        text = label; setTextColor(0xFFFFFFFF.toInt()); setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, sizeSp)
        background = GradientDrawable().apply { setColor(0xFF1F2937.toInt()); cornerRadius = dp(10).toFloat(); setStroke(dp(1), 0xFF374151.toInt()) }
        isAllCaps = false; isFocusable = false; setPadding(0, 0, 0, 0)
        minHeight = 0; minimumHeight = 0                       // 去掉 Button 默认的最小高度
        setOnClickListener { click() }
    }

    /**
     * Zero width lets w alone decide the button's share of the row width.
     */
    private fun weight(w: Float = 1f) = LayoutParams(0, MATCH_PARENT, w).apply {
        marginStart = dp(2); marginEnd = dp(2); topMargin = dp(2); bottomMargin = dp(2)
    }

    /**
     * Truncates toward zero; for example, 46dp at density 2.625 is 120.75, giving 120px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        // Total keyboard height, in dp.
        private const val KEYBOARD_H = 348
    }
}
