/*
 * Application subclass whose startup only logs the device's Android release and model under the
 * ywplatform tag, before any activity runs.
 */
package com.dordato.ywpsweixin.ywpsshopandroid

import android.app.Application
import android.os.Build
import android.util.Log

class AppApplication:Application() {
    override fun onCreate() {
        super.onCreate()
        val androidVersion = Build.VERSION.RELEASE
        val phoneType = Build.MODEL
        Log.i("ywplatform", "android system version: " + androidVersion)
        Log.i("ywplatform", "phone type: " + phoneType)
    }
}
