/*
 * Handles the update flow against a JSON manifest. checkNow() fetches and parses it on a new
 * thread and posts the CheckResult to the main thread. It caches the raw body and its URL when the
 * manifest is newer than the installed version code, and clears them otherwise; cachedManifest()
 * rereads that cache later. downloadAndInstall() streams the APK into the cache directory with
 * progress on the main thread, then starts the installer. checkAndNotify() reuses checkNow() to
 * post a notification.
 */
package app.soltario

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** 检查更新：读清单、缓存较新的清单、下载 APK 交系统安装，以及服务启动时的更新通知。 */
object UpdateChecker {
    private const val KEY_URL = "manifest_url"
    private const val KEY_CACHED = "cached"
    /**
     * The manifest URL is stored so that a relative APK url in the cached body resolves as it did
     * when fetched.
     */
    private const val KEY_CACHED_BASE = "cached_base"
    private const val CHANNEL = "update"

    fun localVersionName(ctx: Context): String = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName

    @Suppress("DEPRECATION")
    fun localVersionCode(ctx: Context): Int = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode

    fun manifestUrl(ctx: Context): String =
        prefs(ctx).getString(KEY_URL, null) ?: ctx.getString(R.string.update_manifest_url)

    fun setManifestUrl(ctx: Context, url: String) = prefs(ctx).edit().putString(KEY_URL, url).apply()

    /** 之前查到的清单，仍比已装版本新时返回。 */
    fun cachedManifest(ctx: Context): UpdateManifest? {
        val p = prefs(ctx)
        val json = p.getString(KEY_CACHED, null) ?: return null
        // A cache that no longer parses gives null. A cache that is not newer than the installed
        // version code is ignored.
        val m = runCatching { UpdateManifest.parse(json, p.getString(KEY_CACHED_BASE, "")!!) }.getOrNull()
        return m?.takeIf { it.versionCode > localVersionCode(ctx) }
    }

    /** 后台取清单，在主线程回调。 */
    fun checkNow(ctx: Context, done: (CheckResult) -> Unit) {
        val app = ctx.applicationContext
        val url = manifestUrl(app).trim()
        Thread {
            val result = check(app, url)
            onMain { done(result) }
        }.start()
    }

    private fun check(ctx: Context, url: String): CheckResult {
        if (url.isEmpty()) return CheckResult.Error("清单地址为空")
        val body = try {
            val conn = open(url)
            if (conn.responseCode != 200) return CheckResult.Error("服务器返回 HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            // A non-HTTP scheme fails the HttpURLConnection cast in open(), so it is reported as
            // an invalid address, like a malformed one.
            return CheckResult.Error(if (e is java.net.MalformedURLException || e is ClassCastException) "清单地址无效" else "无法连接：${e.message}")
        }
        val m = try {
            UpdateManifest.parse(body, url)
        } catch (e: Exception) {
            return CheckResult.Error("清单无法解析")
        }
        val edit = prefs(ctx).edit()
        // Only a strictly higher versionCode counts. An equal one clears any cache.
        return if (m.versionCode > localVersionCode(ctx)) {
            edit.putString(KEY_CACHED, body).putString(KEY_CACHED_BASE, url).apply()
            CheckResult.Newer(m)
        } else {
            edit.remove(KEY_CACHED).remove(KEY_CACHED_BASE).apply()
            CheckResult.Current
        }
    }

    /** 下载到 cache/updates，进度为百分比（长度未知时为 -1），再在主线程交系统安装。 */
    fun downloadAndInstall(ctx: Context, m: UpdateManifest, progress: (Int) -> Unit, done: (Result<Unit>) -> Unit) {
        val app = ctx.applicationContext
        Thread {
            val file = File(app.cacheDir, "updates/soltario-${m.versionName}.apk")
            val got = runCatching {
                val conn = open(m.url)
                if (conn.responseCode != 200) error("下载失败：HTTP ${conn.responseCode}")
                // The content length is -1 when the server sends none, which makes progress -1.
                val length = conn.contentLengthLong
                file.parentFile!!.mkdirs()
                conn.inputStream.use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        var total = 0L
                        // Starting below -1 makes the first chunk always report. After that, only
                        // changes are posted; for example, 65536 of 200000 bytes gives 32.
                        var last = -2
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            total += n
                            val pct = if (length > 0) (total * 100 / length).toInt() else -1
                            if (pct != last) { last = pct; onMain { progress(pct) } }
                        }
                    }
                }
            }
            // mapCatching turns an exception from install() into a failure too. A failed download
            // never reaches install().
            onMain { done(got.mapCatching { install(ctx, file) }) }
        }.start()
    }

    private fun install(ctx: Context, file: File) {
        val pm = ctx.packageManager
        // Without permission to install packages, the user is sent to this app's unknown-sources
        // setting instead, and done still reports success.
        val intent = if (!pm.canRequestPackageInstalls()) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
        } else {
            // The authority is the package name plus .fileprovider. The read grant lets the
            // installer open the file.
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** 服务启动时调用：有新版本就发通知，点开进入设置页。 */
    fun checkAndNotify(ctx: Context) = checkNow(ctx) { result ->
        if (result !is CheckResult.Newer) return@checkNow
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Re-creating an existing channel id does not add a second channel.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.notify_channel), NotificationManager.IMPORTANCE_DEFAULT))
        val open = Intent(ctx, SettingsActivity::class.java)
            .putExtra(SettingsActivity.EXTRA_FROM_UPDATE, true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val tap = PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The fixed id 1 makes a newer notice replace an earlier one.
        nm.notify(1, Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(ctx.getString(R.string.notify_title))
            .setContentText(ctx.getString(R.string.notify_text))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build())
    }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 20_000
    }

    private fun onMain(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("update", Context.MODE_PRIVATE)
}
