/*
 * Receives WeChat callbacks for the login started by Payer.loginWithWx. A successful auth response
 * is broadcast locally to MainActivity as a javascript call carrying the code. The activity
 * finishes after every response, whether it succeeded or not.
 */
package com.dordato.ywpsweixin.ywpsshopandroid.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import com.dordato.ywpsweixin.ywpsshopandroid.MainActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dispatches the launching intent to onReq or onResp below.
        IWXAPICreator.getInstance(this).handleIntent(intent, this)
    }

    /**
     * Requests from WeChat are ignored. Only responses are handled.
     */
    override fun onReq(baseReq: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        // check errCode
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // send resp code to ywapp
            val broadcast = Intent(MainActivity.PAY_RESULT_ACTION)
            // Limits delivery to this app's own package.
            broadcast.setPackage(packageName)
            // The code is placed inside single quotes in the javascript string.
            broadcast.putExtra("action", "javascript:onWeixinAuth('${resp.code}')")
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
        }
        // now finish this activity
        finish()
    }
}
