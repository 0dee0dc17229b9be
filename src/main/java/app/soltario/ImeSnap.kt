/*
 * Immutable snapshot of input-method state: text to commit, the raw and displayed composing code,
 * the confirmed prefix, candidate and syllable lists, mode flags and paging position.
 */
package app.soltario

data class ImeSnap(
    val commit: String?,
    val composing: String,
    val composingDisplay: String,
    val confirmed: String,
    val candidates: List<ImeCand>,
    val syllableChoices: List<String>,
    val confirmedSyllables: List<String>,
    val lockedSyllables: List<String>,
    val ascii: Boolean,
    val associating: Boolean,
    val page: Int,
    val totalPages: Int,
) {
    /** 正在输入的码：composingDisplay 非空时用它，否则用 composing。 */
    val pending: String get() = composingDisplay.ifEmpty { composing }
    /** 预编辑内容 = 已确认累积 + pending。 */
    val preedit: String get() = confirmed + pending
}
