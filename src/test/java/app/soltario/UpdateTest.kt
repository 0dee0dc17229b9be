/*
 * Robolectric tests of the update screen and service against a local HttpServer that serves three
 * manifests and one APK. gone.json names an APK the server lacks, so its download gets 404.
 * Results are awaited by running the main looper while worker threads finish.
 */
package app.soltario

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** 检查更新、下载安装与更新通知，清单和 APK 由本机 127.0.0.1 上的 HttpServer 提供。 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * 200,000 patterned bytes, more than one 64 KB buffer, so the download takes several reads.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }
    /**
     * Port 0 lets the system choose a free port, which is read back into base.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        fun serve(path: String, body: ByteArray) = createContext(path) { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { o -> o.write(body) } }
        serve("/new.json", """{"versionCode": 8, "versionName": "0.1.7", "url": "soltario-0.1.7.apk", "changelog": "修正九键"}""".toByteArray())
        serve("/same.json", """{"versionCode": 7, "versionName": "0.1.6", "url": "a.apk"}""".toByteArray())
        serve("/gone.json", """{"versionCode": 9, "versionName": "0.1.8", "url": "gone.apk"}""".toByteArray())
        serve("/soltario-0.1.7.apk", apk)
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}/"
    private val activity = Robolectric.setupActivity(SettingsActivity::class.java)
    private val status: TextView = activity.findViewById(R.id.status)

    @After
    fun stop() = server.stop(0)

    private fun waitFor(done: () -> Boolean) {
        // Polls up to 200 times at 25 ms each, idling the main looper so posted callbacks run. On
        // timeout it returns quietly, and the next assertion fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
    }

    private fun check(url: String) {
        activity.findViewById<EditText>(R.id.manifest_url).setText(url)
        activity.findViewById<Button>(R.id.btn_check).performClick()
        waitFor { activity.findViewById<Button>(R.id.btn_check).isEnabled }
    }

    @Test
    fun newerVersionIsShownDownloadedAndInstalled() {
        check(base + "new.json")
        assertEquals("发现新版本 0.1.7 (8)", status.text)
        assertEquals("修正九键", activity.findViewById<TextView>(R.id.changelog).text)
        // A new activity shows the same result, which the cache written by the check makes
        // available.
        val reopened = Robolectric.setupActivity(SettingsActivity::class.java)
        assertEquals("发现新版本 0.1.7 (8)", reopened.findViewById<TextView>(R.id.status).text)

        // With install permission granted, install() takes the FileProvider path rather than the
        // settings screen.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        val install = activity.findViewById<Button>(R.id.btn_install)
        install.performClick()
        waitFor { install.isEnabled }
        assertTrue(status.text.startsWith("已开始安装 0.1.7"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "content", intent.action to intent.data!!.scheme)
        // The content URI must yield exactly the served bytes.
        assertArrayEquals(apk, activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun currentVersionAndErrorsAreReported() {
        check(base + "same.json")
        assertEquals("已是最新版本", status.text)
        // missing.json is not served, so the server answers 404.
        check(base + "missing.json")
        assertEquals("服务器返回 HTTP 404", status.text)
        check("")
        assertEquals("清单地址为空", status.text)
        // After an error the install button stays disabled.
        assertEquals(false, activity.findViewById<Button>(R.id.btn_install).isEnabled)
        check(base + "gone.json")
        activity.findViewById<Button>(R.id.btn_install).performClick()
        waitFor { activity.findViewById<Button>(R.id.btn_check).isEnabled }
        assertEquals("下载失败：HTTP 404", status.text)
    }

    @Test
    fun keyboardServicePostsNotificationWhenNewer() {
        UpdateChecker.setManifestUrl(activity, base + "new.json")
        // Creating the service runs checkAndNotify against new.json, whose version code 8 is above
        // the installed 7.
        Robolectric.buildService(SoltaRioService::class.java).create()
        val nm = shadowOf(activity.getSystemService(NotificationManager::class.java))
        waitFor { nm.allNotifications.isNotEmpty() }
        // The notification's tap intent must open SettingsActivity with EXTRA_FROM_UPDATE set.
        val tap = shadowOf(nm.allNotifications.single().contentIntent).savedIntent
        assertEquals(SettingsActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra(SettingsActivity.EXTRA_FROM_UPDATE, false))
    }
}
