/*
 * The outcome of one manifest check: a newer manifest, already up to date, or an error text.
 */
package app.soltario

/** 一次检查更新的结果。 */
sealed class CheckResult {
    data class Newer(val manifest: UpdateManifest) : CheckResult()
    object Current : CheckResult()
    data class Error(val message: String) : CheckResult()
}
