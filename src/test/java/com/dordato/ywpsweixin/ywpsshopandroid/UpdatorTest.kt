/*
 * Tests of the update check against a local HTTP server, reached through the JVM http proxy
 * properties. The server answers info.json with a version and a description, and every other path
 * with the same APK bytes. The helper update accepts the upgrade dialog. The tests then check what
 * happens once the download's signature is compared with the installed app's.
 */
package com.dordato.ywpsweixin.ywpsshopandroid

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Environment
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

/** The update server is a local one on this machine, reached through the http proxy settings. */
@RunWith(RobolectricTestRunner::class)
class UpdatorTest {
    /**
     * 5000 bytes counting up and wrapping every 256, compared byte for byte with the download.
     */
    private val apk = ByteArray(5000) { it.toByte() }
    /**
     * This is read on each info.json request, so a test can change it before launching.
     */
    private var version = 2
    /**
     * Port 0 lets the system choose a free port. With the proxy properties set, plain http
     * requests such as the info.json and APK URLs go to this server.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/static/apk/info.json") {
                """{"version":$version,"url":"http://m.shop.example/static/apk/shop.apk","desc":"修复支付问题"}""".toByteArray()
            } else apk
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
        System.setProperty("http.proxyHost", "localhost")
        System.setProperty("http.proxyPort", address.port.toString())
    }
    private val download = File(Environment.getExternalStorageDirectory(), "ywandroid_new.apk")

    @After
    fun stop() {
        // Stopping the server and clearing the proxy keeps later tests from sending requests to a
        // closed port.
        server.stop(0)
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    /** Starts the app with a newer version on the server whose APK carries the given signature, and accepts the update. */
    private fun update(signature: String): MainActivity {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val activity = launch()
        val packages = shadowOf(activity.packageManager)
        // This sets the installed app's signature; the next statement sets the downloaded
        // archive's, which each test chooses.
        packages.getInternalMutablePackageInfo(activity.packageName).signatures = arrayOf(Signature("0a0b0c"))
        packages.setPackageArchiveInfo(download.absolutePath, PackageInfo().also {
            it.packageName = activity.packageName
            it.signatures = arrayOf(Signature(signature))
        })
        // The dialog appears only once the check has answered, so the looper is polled.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("版本升级", shadowOf(dialog).title)
        assertEquals("修复支付问题", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return activity
    }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        val activity = update("0a0b0c")
        // The install intent appears only after the download, so the test waits for it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a FileProvider content URI under the external root.
        assertEquals("content://ywps.fileprovider/external/ywandroid_new.apk", install.data.toString())
        assertArrayEquals(apk, download.readBytes())
    }

    @Test
    fun anotherSignatureDeletesTheDownload() {
        val activity = update("0d0e0f")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        // A signature that differs from the installed one shows this toast, removes the file and
        // starts no install.
        assertEquals("获取服务器更新信息失败", ShadowToast.getTextOfLatestToast())
        assertFalse(download.exists())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun sameVersionShowsNoDialog() {
        // With the server at version 1, Updator.run shows no dialog.
        version = 1
        Updator(launch()).run()
        idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
