/*
 * Settings screen that reports whether the input method is enabled and selected, keeps a manifest
 * URL, and runs an update check followed by download and install through UpdateChecker. onCreate
 * binds the views, fills the URL field, shows any cached manifest and wires the buttons; onResume
 * re-reads the input method state, so the text updates after the user returns from system
 * settings. The field `pending` links checking to installing: it holds the manifest being offered,
 * and the install button does nothing while it is null.
 */
package app.soltario

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** 设置页：输入法启用状态、清单 URL 与「检查更新 → 下载并安装」。 */
class SettingsActivity : Activity() {

    companion object {
        const val EXTRA_FROM_UPDATE = "from_update"
        /**
         * Key of a string extra read in onCreate; when present, it replaces the stored manifest
         * URL.
         */
        const val EXTRA_MANIFEST_URL = "manifest_url"
    }

    private lateinit var currentVersion: TextView
    private lateinit var imeStatus: TextView
    private lateinit var urlInput: EditText
    private lateinit var status: TextView
    private lateinit var changelog: TextView
    private lateinit var progress: ProgressBar
    private lateinit var checkBtn: Button
    private lateinit var installBtn: Button

    /**
     * Set by showNewer and cleared when a check finds the app up to date; an error disables the
     * install button but leaves this value as it was.
     */
    private var pending: UpdateManifest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        currentVersion = findViewById(R.id.current_version)
        imeStatus = findViewById(R.id.ime_status)
        urlInput = findViewById(R.id.manifest_url)
        status = findViewById(R.id.status)
        changelog = findViewById(R.id.changelog)
        progress = findViewById(R.id.progress)
        checkBtn = findViewById(R.id.btn_check)
        installBtn = findViewById(R.id.btn_install)

        currentVersion.text = "当前版本 ${UpdateChecker.localVersionName(this)} (${UpdateChecker.localVersionCode(this)})"

        // Intent 带入清单地址时，用它填入输入框并保存。
        val fromLink = intent.getStringExtra(EXTRA_MANIFEST_URL)
        // The extra wins over the stored URL and is saved at once, so a later launch without the
        // extra still shows it.
        urlInput.setText(fromLink ?: UpdateChecker.manifestUrl(this))
        fromLink?.let { UpdateChecker.setManifestUrl(this, it) }

        // 有缓存的清单时直接展示，可一键安装
        UpdateChecker.cachedManifest(this)?.let { showNewer(it) }

        findViewById<Button>(R.id.btn_enable_ime).setOnClickListener {
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }
        findViewById<Button>(R.id.btn_pick_ime).setOnClickListener {
            // The system picker cannot switch to an input method that is not enabled, so the user
            // is sent to the enable list first.
            if (!isSoltaRioEnabled()) {
                imeStatus.text = "请先点上面「启用砚盘」，在列表里打开开关。没启用时下拉选输入法是点不了的。"
                startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
                return@setOnClickListener
            }
            getSystemService(InputMethodManager::class.java).showInputMethodPicker()
        }
        checkBtn.setOnClickListener { runCheck() }
        // The Elvis `return` turns a click with no pending manifest into a no-op.
        installBtn.setOnClickListener { runInstall(pending ?: return@setOnClickListener) }

        requestNotifyPermission()
        refreshImeStatus()
    }

    override fun onResume() {
        super.onResume()
        refreshImeStatus()    // 回到前台时重读
    }

    /**
     * This matches the short `package/.Class` form of input method ids when the service class sits
     * directly in the app's package; both checks below compare against it exactly.
     */
    private fun imeId(): String = "$packageName/.SoltaRioService"

    private fun isSoltaRioEnabled(): Boolean {
        val imm = getSystemService(InputMethodManager::class.java)
        return imm.enabledInputMethodList.any { it.id == imeId() }
    }

    private fun isSoltaRioCurrent(): Boolean {
        // The setting can be null; null never equals the id, so the result is then false.
        val cur = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        return cur == imeId()
    }

    private fun refreshImeStatus() {
        // The current-keyboard check must come first: a current input method is also enabled, so
        // checking in the other order would never reach that message.
        imeStatus.text = when {
            isSoltaRioCurrent() -> "砚盘已是当前键盘。点下面试打框，底部应弹出按键。"
            isSoltaRioEnabled() -> "砚盘已启用，但还没选成当前键盘。点「选择砚盘」或下拉状态栏选输入法。"
            else -> "砚盘还没在系统里打开。下拉选输入法时会点不了：请先点「启用砚盘」。"
        }
    }

    private fun persistUrl() = UpdateChecker.setManifestUrl(this, urlInput.text.toString())

    private fun runCheck() {
        // The field is saved before checking, so UpdateChecker reads whatever the user just typed.
        persistUrl()
        setBusy(true, "正在检查…")
        UpdateChecker.checkNow(this) { result ->
            setBusy(false, null)
            when (result) {
                is CheckResult.Newer -> showNewer(result.manifest)
                // Clearing `pending` together with the button keeps a stale manifest from being
                // installed.
                CheckResult.Current -> {
                    pending = null; installBtn.isEnabled = false; changelog.text = ""
                    status.text = "已是最新版本"
                }
                is CheckResult.Error -> { installBtn.isEnabled = false; status.text = result.message }
            }
        }
    }

    private fun showNewer(m: UpdateManifest) {
        pending = m
        installBtn.isEnabled = true
        status.text = "发现新版本 ${m.versionName} (${m.versionCode})"
        changelog.text = m.changelog ?: ""
    }

    private fun runInstall(m: UpdateManifest) {
        // The URL is saved again before install, in case the field was edited after the check.
        persistUrl()
        progress.visibility = View.VISIBLE
        // The bar stays indeterminate until the first non-negative percentage arrives; negative
        // values change neither the bar nor the status.
        progress.isIndeterminate = true
        installBtn.isEnabled = false
        checkBtn.isEnabled = false
        status.text = "正在下载…"
        UpdateChecker.downloadAndInstall(this, m, { pct ->
            if (pct >= 0) {
                progress.isIndeterminate = false
                progress.progress = pct
                status.text = "正在下载 $pct%"
            }
        }, { result ->
            checkBtn.isEnabled = true
            installBtn.isEnabled = true
            progress.visibility = View.GONE
            val failure = result.exceptionOrNull()
            if (failure == null) {
                status.text = "已开始安装 ${m.versionName}。若系统弹出未知来源，请允许后再点一次「下载并安装」。"
            } else {
                // If the failure has no message, the generic text is shown.
                status.text = failure.message ?: "下载失败"
            }
        })
    }

    /**
     * Only the check button is toggled; a null msg keeps the current status text, so "正在检查…" stays
     * until the result handler replaces it.
     */
    private fun setBusy(busy: Boolean, msg: String?) {
        checkBtn.isEnabled = !busy
        msg?.let { status.text = it }
    }

    private fun requestNotifyPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }
}
