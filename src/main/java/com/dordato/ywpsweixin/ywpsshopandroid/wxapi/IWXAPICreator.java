/*
 * Lazily creates one shared WeChat API object registered with the app id, and returns that same
 * instance on later calls.
 */
package com.dordato.ywpsweixin.ywpsshopandroid.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class IWXAPICreator {
    /**
     * Volatile makes the reference written inside the lock visible to threads reading it outside.
     */
    private static volatile IWXAPI mApi;

    public static IWXAPI getInstance(Context context) {
        if (mApi == null) {
            synchronized (IWXAPICreator.class) {
                if (mApi == null) {
                    mApi = WXAPIFactory.createWXAPI(context.getApplicationContext(), null);
                    mApi.registerApp(Constants.APP_ID);
                    mApi.registerApp(Constants.APP_ID);
                }
            }
        }
        return mApi;
    }
}
