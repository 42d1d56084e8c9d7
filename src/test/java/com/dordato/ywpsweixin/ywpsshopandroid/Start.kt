package com.dordato.ywpsweixin.ywpsshopandroid

import android.app.Activity
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Not a test: starts the launcher activity that the manifest names, as the system would,
 * and prints what the screen holds. Run it with `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get() as MainActivity
        shadowOf(Looper.getMainLooper()).idle()
        val web = activity.mWebView.view as android.webkit.WebView
        println("activity: ${activity.javaClass.name}")
        println("url loaded: ${shadowOf(web).lastLoadedUrl}")
        println("user agent: ${web.settings.userAgentString}")
        println("splash shown: ${activity.splash.visibility == View.VISIBLE}")
        println("toolbar shown: ${activity.supportActionBar!!.isShowing}")
    }
}
