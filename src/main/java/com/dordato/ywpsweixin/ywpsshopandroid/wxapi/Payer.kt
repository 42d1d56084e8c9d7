/*
 * Serves as the JavaScript bridge that a WebView page calls to reach native features: WeChat pay
 * and login, splash closing, cache clearing, new tabs, QR scanning and back navigation. Every
 * bridge method first checks the page's host, then forwards to MainActivity or to the WeChat SDK
 * through IWXAPICreator. Pay and login results arrive later through WXPayEntryActivity and
 * WXEntryActivity, which broadcast them back.
 */
package com.dordato.ywpsweixin.ywpsshopandroid.wxapi

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface
import com.dordato.ywpsweixin.ywpsshopandroid.Config
import com.dordato.ywpsweixin.ywpsshopandroid.MainActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq

class Payer(private val mContext: MainActivity) {
    /**
     * Passes the arguments unchanged into a PayReq. The boolean result of callPay is dropped, so
     * the page learns the outcome only from the later broadcast.
     */
    @JavascriptInterface
    fun payWithWeChat(
        appId: String,
        partnerId: String,
        prepayId: String,
        packageValue: String,
        nonceStr: String,
        timestamp: String,
        sign: String
    ) {
        // A call from any other host returns silently and has no effect.
        if (!fromSite()) return
        callPay(appId, partnerId, prepayId, packageValue, nonceStr, timestamp, sign)
    }

    @JavascriptInterface
    fun loginWithWx() {
        if (!fromSite()) return
        val api = IWXAPICreator.getInstance(mContext)
        val req = SendAuth.Req()
        // The authorization code for this scope comes back to WXEntryActivity.onResp.
        req.scope = "snsapi_userinfo"
        api.sendReq(req)
    }

    @JavascriptInterface
    fun closeSplash() {
        if (!fromSite()) return
        mContext.closeSplash()
    }

    @JavascriptInterface
    fun clearCache() {
        if (!fromSite()) return
        // Bridge methods run off the UI thread, so the WebView call is posted to it.
        mContext.runOnUiThread { mContext.mWebView.clearCache(true) }
    }

    @JavascriptInterface
    fun openNewTab(url: String, pageurl: String) {
        if (!fromSite()) return
        val i = Intent(mContext, MainActivity::class.java)
        // Starts another MainActivity instance that receives the resolved address under the "url"
        // extra.
        i.putExtra("url", processUrl(url, pageurl))
        mContext.startActivity(i)
    }

    // Resolves url against the address of the page pageurl (http or https)
    internal fun processUrl(url: String, pageurl: String): String {
        val scheme = pageurl.substringBefore("://") + "://"
        val curl = pageurl.substring(scheme.length)
        val i = curl.indexOf('/')
        val hostport = if (i < 0) curl else curl.substring(0, i)
        var u = url
        // An absolute http or https url is returned unchanged. Anything else is treated as
        // relative.
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            u = if (u.startsWith("/")) {
                "$scheme$hostport$u"
            } else {
                if (curl.lastIndexOf('/') < 0) {
                    pageurl + "/" + u
                } else {
                    scheme + curl.substring(0, curl.lastIndexOf('/')) + "/" + u
                }
            }
        }
        return u
    }

    @JavascriptInterface
    fun scanQrCode() {
        if (!fromSite()) return
        // Scanning starts only from the callback passed to checkPermission.
        mContext.checkPermission(Manifest.permission.CAMERA, "scan"){
            mContext.startScanningActivity()
        }
    }

    @JavascriptInterface
    fun navback() {
        if (!fromSite()) return
        mContext.runOnUiThread { mContext.goBack() }
    }

    // The bridge answers pages on the shop's own host only
    private fun fromSite() = mContext.pageHost == Config.SiteHost

    private fun callPay(
        appId: String,
        partnerId: String,
        prepayId: String,
        packageValue: String,
        nonceStr: String,
        timestamp: String,
        sign: String
    ): Boolean {
        println(partnerId + " " + prepayId + " " + nonceStr + " " + sign)
        val request = PayReq()
        request.appId = appId
        request.partnerId = partnerId
        request.prepayId = prepayId
        request.packageValue = packageValue
        request.nonceStr = nonceStr
        Log.d(ContentValues.TAG, "callPay: time $timestamp")
        request.timeStamp = timestamp
        request.sign = sign
        val api = IWXAPICreator.getInstance(mContext)
        // Returns whether the SDK accepted the request, not whether the payment succeeded.
        return api.sendReq(request)
    }
}
