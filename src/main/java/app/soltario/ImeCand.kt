package app.soltario

/** 候选词：上屏的文字。 */
data class ImeCand(val text: String)
