/*
 * Receives the payment result started by Payer.callPay and broadcasts it locally to MainActivity.
 * The broadcast carries the error code and a javascript call for the page. Both onCreate and
 * onNewIntent hand their intent to the SDK, which calls onResp, and the activity then finishes.
 */
package com.dordato.ywpsweixin.ywpsshopandroid.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.widget.TextView
import com.dordato.ywpsweixin.ywpsshopandroid.MainActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Assigned in onCreate. onNewIntent relies on that assignment through its non-null assertion.
     */
    private var api: IWXAPI? = null
    /**
     * A blank view shown while the result is handled.
     */
    private lateinit var mResultTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mResultTextView = TextView(this)
        setContentView(mResultTextView)
        api = IWXAPICreator.getInstance(this)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {}

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see the new one.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    /**
     * Runs for every response, success, failure or cancel alike. The page tells them apart by the
     * error code under PAY_RESULT_KEY.
     */
    override fun onResp(resp: BaseResp) {
        Log.d("ywapp", "pay finish")
        val i = Intent(MainActivity.PAY_RESULT_ACTION)
        i.setPackage(packageName)
        i.putExtra(MainActivity.PAY_RESULT_KEY, resp.errCode)
        // Uses the same action as the login broadcast, with a different javascript call.
        i.putExtra("action", "javascript:gotoPayResult()")
        LocalBroadcastManager.getInstance(this).sendBroadcast(i)
        finish()
    }
}
