/*
 * Keeps the layout choice as one boolean in the private "board" preferences file. Until a value is
 * saved it returns false, which is the 26-key layout.
 */
package app.soltario

import android.content.Context

/** 键盘布局偏好：九键或 26 键，默认 26 键。 */
object BoardPrefs {
    private const val KEY_NINE = "nine_key"

    fun nineKey(context: Context): Boolean = prefs(context).getBoolean(KEY_NINE, false)

    fun setNineKey(context: Context, value: Boolean) = prefs(context).edit().putBoolean(KEY_NINE, value).apply()

    private fun prefs(context: Context) = context.getSharedPreferences("board", Context.MODE_PRIVATE)
}
