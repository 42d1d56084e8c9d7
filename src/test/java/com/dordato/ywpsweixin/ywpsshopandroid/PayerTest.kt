/*
 * Robolectric tests of the Payer bridge, registered on MainActivity's web view as "payer". Each
 * test calls a bridge method as the page would and checks what follows. WeChat replies drive
 * JavaScript calls, new tabs open as further MainActivity instances, and QR scans return through
 * the camera permission and CaptureActivity. WeChat's replies are replayed through the WeChat
 * SDK's own send channel, so the entry activities get the intent the SDK produces.
 */
package com.dordato.ywpsweixin.ywpsshopandroid

import android.Manifest
import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceView
import com.dordato.ywpsweixin.ywpsshopandroid.wxapi.Payer
import com.dordato.ywpsweixin.ywpsshopandroid.wxapi.WXEntryActivity
import com.dordato.ywpsweixin.ywpsshopandroid.wxapi.WXPayEntryActivity
import com.dordato.ywpsweixin.ywpsshopandroid.zxing.CaptureActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PayerTest {
    private val activity = launch()
    private val payer = shadowOf(activity.web).getJavascriptInterface("payer") as Payer

    /**
     * The page start marks PAGE, a shop page, as current. The last check in
     * newTabResolvesTheUrlAgainstThePage shows the bridge ignores calls once another host's page
     * is current.
     */
    init {
        activity.web.webViewClient.onPageStarted(activity.web, PAGE, null)
    }

    /** WeChat's answer as WeChat sends it, through the SDK's own channel, to the given entry activity. */
    private fun answer(entry: Class<out Activity>, resp: BaseResp): Activity {
        val app = RuntimeEnvironment.getApplication()
        // The wrapper reports WeChat's package name as the sender's.
        val wechat = object : ContextWrapper(app) {
            override fun getPackageName() = "com.tencent.mm"
        }
        val args = MMessageActV2.Args()
        args.targetPkgName = app.packageName
        args.targetClassName = entry.name
        args.bundle = Bundle().also { resp.toBundle(it) }
        MMessageActV2.send(wechat, args)
        // send only starts an activity, which Robolectric records on the application. That intent,
        // given the token extra, is then used to build the entry activity.
        val intent = shadowOf(app).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        val started = Robolectric.buildActivity(entry, intent).setup().get()
        idle()
        return started
    }

    /**
     * This is true once the SDK has logged a failed sendReq, which shows the bridge did issue the
     * request.
     */
    private fun refusedByWeChat() = ShadowLog.getLogs().any { it.msg?.contains("sendReq failed") == true }

    @Test
    fun payAnswerRunsGotoPayResult() {
        val before = shadowOf(activity.web).lastLoadedUrl
        // A plain broadcast carrying the pay-result action and a script must load nothing; only
        // the WeChat reply below may run gotoPayResult.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(MainActivity.PAY_RESULT_ACTION).putExtra("action", "javascript:x()"))
        idle()
        assertEquals("another app's broadcast loads nothing", before, shadowOf(activity.web).lastLoadedUrl)
        payer.payWithWeChat("wxapp", "1900000109", "wx2017", "Sign=WXPay", "nonce", "1490840662", "sign")
        assertTrue(refusedByWeChat())
        // A successful pay reply runs gotoPayResult() in the page, and the entry activity finishes
        // itself.
        val entry = answer(WXPayEntryActivity::class.java, PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        assertEquals("javascript:gotoPayResult()", shadowOf(activity.web).lastLoadedUrl)
        assertTrue(entry.isFinishing)
    }

    @Test
    fun signInHandsBackOnlyASuccessfulCode() {
        payer.loginWithWx()
        assertTrue(refusedByWeChat())
        val before = shadowOf(activity.web).lastLoadedUrl
        // A denied sign-in loads nothing but still finishes its entry activity.
        val denied = answer(WXEntryActivity::class.java, SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_AUTH_DENIED })
        assertEquals(before, shadowOf(activity.web).lastLoadedUrl)
        assertTrue(denied.isFinishing)
        // Only an ERR_OK reply passes its code, quoted, to onWeixinAuth.
        answer(WXEntryActivity::class.java, SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "0a1b" })
        assertEquals("javascript:onWeixinAuth('0a1b')", shadowOf(activity.web).lastLoadedUrl)
    }

    @Test
    fun newTabResolvesTheUrlAgainstThePage() {
        val cases = mapOf(
            "detail.html?id=3" to PAGE to "http://m.shop.example/html/goods/detail.html?id=3",
            "/html/cart/index.html" to PAGE to "http://m.shop.example/html/cart/index.html",
            "http://other.example/a.html" to PAGE to "http://other.example/a.html",
            "a.html" to "http://m.shop.example" to "http://m.shop.example/a.html",
            "b.html" to "https://m.shop.example/c/d.html" to "https://m.shop.example/c/b.html",
            "/e.html" to "https://m.shop.example/c/d.html" to "https://m.shop.example/e.html",
            "https://other.example/a.html" to PAGE to "https://other.example/a.html")
        for ((call, expected) in cases) {
            payer.openNewTab(call.first, call.second)
            val started = shadowOf(activity).nextStartedActivity
            // Each new tab is a new MainActivity whose "url" extra holds the resolved address.
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            assertEquals(expected, started.getStringExtra("url"))
        }
        activity.web.webViewClient.onPageStarted(activity.web, "http://other.example/a.html", null)
        payer.openNewTab("b.html", "http://other.example/a.html")
        assertNull("the bridge answers the shop's pages only", shadowOf(activity).nextStartedActivity)
    }

    private fun frame(text: String?): ByteArray {
        // A 640×480 frame of 460800 bytes: the first 307200 form the luminance plane and the rest
        // are chroma.
        val data = ByteArray(640 * 480 * 3 / 2) { if (it < 640 * 480) -1 else -128 }
        text?.let {
            val code = QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300)
            // Each dark module of the 300×300 code becomes a 0 luminance byte, centred at x offset
            // (640−300)/2 = 170 and y offset (480−300)/2 = 90.
            for (y in 0 until 300) for (x in 0 until 300) if (code[x, y]) data[(y + 90) * 640 + x + 170] = 0
        }
        return data
    }

    @Test
    fun scanAsksForTheCameraThenHandsTheTextToThePage() {
        payer.scanQrCode()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // This takes the permission dialog's started activity off the queue, so the next check
        // sees only what the app starts.
        shadowOf(activity).nextStartedActivityForResult // the system's permission dialog
        // A denial starts nothing; only a grant starts CaptureActivity for a result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val scan = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)

        val capture = Robolectric.buildActivity(CaptureActivity::class.java, scan).setup().get()
        val surface = capture.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as SurfaceView
        // The surface callbacks are invoked by hand here, which runs surfaceCreated and opens the
        // camera.
        shadowOf(surface).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(surface.holder) }
        // The camera is a private field, so it is read by reflection in order to feed frames to
        // its preview callback.
        val camera = shadowOf(ReflectionHelpers.getField<Camera>(capture, "camera"))
        camera.invokePreviewCallback(frame(null))
        // A frame without a code leaves the scanner open.
        assertFalse(capture.isFinishing)
        camera.invokePreviewCallback(frame("say \"hi\" 1"))
        assertTrue(capture.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(capture).resultCode)
        shadowOf(activity).receiveResult(scan, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
        // The text say "hi" 1 reaches the page as the JavaScript string "say \"hi\" 1" inside
        // scanQrCode_callback, with its quotes escaped.
        assertEquals("scanQrCode_callback(\"say \\\"hi\\\" 1\")", shadowOf(activity.web).lastEvaluatedJavascript)
    }

    @Test
    fun clearCacheAndNavback() {
        payer.clearCache()
        assertTrue(shadowOf(activity.web).wasClearCacheCalled())
        // The cache is cleared including disk files, and navback finishes the activity.
        assertTrue(shadowOf(activity.web).didClearCacheIncludeDiskFiles())
        payer.navback()
        assertTrue(activity.isFinishing)
    }
}
