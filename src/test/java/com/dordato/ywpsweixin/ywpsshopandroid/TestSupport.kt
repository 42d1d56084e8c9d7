package com.dordato.ywpsweixin.ywpsshopandroid

import android.content.Intent
import android.os.Looper
import android.support.v4.content.FileProvider
import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

const val PAGE = "http://m.shop.example/html/goods/list.html"

/** Starts MainActivity as the launcher (url null) or as a sub page would be started. */
fun launch(url: String? = null): MainActivity {
    // FileProvider keeps each authority's roots in a static cache, and each test has another external storage folder
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    url?.let { intent.putExtra("url", it) }
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idle()
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The system web view that the X5 view falls back to. */
val MainActivity.web: WebView
    get() = mWebView.view as WebView

/** Runs the main looper until what other threads post there makes done true. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
        idle()
    }
}
