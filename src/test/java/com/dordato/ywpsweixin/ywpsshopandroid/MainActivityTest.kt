/*
 * Robolectric tests of MainActivity. Each test starts the activity through launch(), then calls
 * its WebViewClient, WebChromeClient, menu and back handling directly. It then checks what the
 * shadow WebView and activity recorded, such as the last loaded URL, started intents and shown
 * dialogs. Calls that post to the main looper are followed by idle(), or by waitFor when the
 * result arrives later.
 */
package com.dordato.ywpsweixin.ywpsshopandroid

import android.app.AlertDialog
import android.content.Intent
import android.support.v7.view.menu.MenuBuilder
import android.view.View
import android.webkit.JsResult
import android.widget.ImageButton
import android.widget.TextView
import com.dordato.ywpsweixin.ywpsshopandroid.view.CustomProgressDialog
import com.dordato.ywpsweixin.ywpsshopandroid.wxapi.Payer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startOpensHomeUnderSplash() {
        val activity = launch()
        // Only the prefix is checked, since the test does not fix the value after "?t=".
        assertTrue(shadowOf(activity.web).lastLoadedUrl.startsWith(Config.HomeUrl + "?t="))
        assertEquals(View.VISIBLE, activity.splash.visibility)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertTrue(activity.web.settings.userAgentString.endsWith(" AndroidApp"))
        assertTrue(shadowOf(activity.web).getJavascriptInterface("payer") is Payer)
        assertTrue(ShadowLog.getLogsForTag("ywplatform").any { it.msg.startsWith("android system version: ") })
    }

    @Test
    fun subPageShowsToolbarTitleAndClosesOnBackArrow() {
        // A url extra makes this a sub page: that exact URL is loaded and the toolbar is shown
        // instead of hidden.
        val activity = launch(PAGE)
        assertEquals(PAGE, shadowOf(activity.web).lastLoadedUrl)
        assertTrue(activity.supportActionBar!!.isShowing)
        // The splash is hidden later, so the test polls the main looper rather than idling once.
        waitFor { activity.splash.visibility == View.GONE }
        // A history entry gives the web view a title before onPageFinished, which copies that
        // title into the toolbar.
        shadowOf(activity.web).pushEntryToHistory(PAGE)
        activity.web.webViewClient.onPageFinished(activity.web, PAGE)
        assertEquals(activity.web.title, activity.toolbar.title)
        // The toolbar's navigation arrow is its ImageButton child, and clicking it must finish the
        // activity.
        val toolbar = activity.toolbar
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loadingDialogShowsOnceSplashIsGone() {
        val activity = launch()
        activity.web.webViewClient.onPageStarted(activity.web, PAGE, null)
        // While the splash is still visible, a page start must not open the loading dialog.
        assertFalse("no dialog over the splash", ShadowDialog.getLatestDialog() is CustomProgressDialog)
        (shadowOf(activity.web).getJavascriptInterface("payer") as Payer).closeSplash()
        // closeSplash, called on the bridge as the page would call it, takes effect only after the
        // main looper runs.
        idle()
        assertEquals(View.GONE, activity.splash.visibility)
        activity.web.webViewClient.onPageStarted(activity.web, PAGE, null)
        val dialog = ShadowDialog.getLatestDialog() as CustomProgressDialog
        assertTrue(dialog.isShowing)
        assertEquals("卖力加载中", (dialog.findViewById(R.id.id_tv_loadingmsg) as TextView).text)
        // A fresh dialog shows the same message, so this text is the dialog's default.
        assertEquals("卖力加载中", (CustomProgressDialog(activity).findViewById(R.id.id_tv_loadingmsg) as TextView).text)
        activity.web.webViewClient.onPageFinished(activity.web, PAGE)
        assertFalse(dialog.isShowing)
        activity.web.webViewClient.onPageStarted(activity.web, PAGE, null)
        val second = ShadowDialog.getLatestDialog() as CustomProgressDialog
        // Losing window focus alone dismisses the loading dialog.
        second.onWindowFocusChanged(false)
        assertFalse(second.isShowing)
    }

    @Test
    fun appLinksGoToTheSystemOthersLoadInPlace() {
        val activity = launch()
        val client = activity.web.webViewClient
        val app = "intent://platformapi/StartApp?x=1#Intent;scheme=alipays;package=com.eg.pay;end"
        assertTrue(client.shouldOverrideUrlLoading(activity.web, app))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("alipays", started.scheme)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(started.component)

        // A malformed intent URL is still consumed, but nothing starts and an exception is logged
        // under "urlloading".
        assertTrue(client.shouldOverrideUrlLoading(activity.web, "intent://platformapi/startapp#Intent;bad"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(ShadowLog.getLogsForTag("urlloading").any { it.throwable != null })

        // An ordinary link is also consumed, but it is loaded in this same web view instead of
        // started as an activity.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, "$PAGE?web-other=1"))
        assertEquals("$PAGE?web-other=1", shadowOf(activity.web).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun alertAndConfirmAreNativeDialogs() {
        val activity = launch()
        val confirmed = mutableListOf<String>()
        // Each JsResult records which call confirmed it, so a cancel can be told apart from a
        // confirm.
        val alert = JsResult { confirmed.add("alert") }
        assertTrue(activity.web.webChromeClient!!.onJsAlert(activity.web, PAGE, "saved", alert))
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("提示", shadowOf(dialog).title)
        assertEquals("saved", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("alert"), confirmed)

        val confirm = JsResult { confirmed.add("confirm") }
        assertTrue(activity.web.webChromeClient!!.onJsConfirm(activity.web, PAGE, "delete?", confirm))
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("确认", shadowOf(dialog).title)
        // The negative button cancels the confirm, so "confirm" never joins the list.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(shadowOf(confirm).wasCancelled())
        assertEquals(listOf("alert"), confirmed)
    }

    @Test
    fun backKeyGoesBackInHistoryThenCloses() {
        val activity = launch()
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressed()
        // With history present, back goes back once in the web view and keeps the activity open.
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun optionsMenuRunsTheChosenMethod() {
        val activity = launch()
        val menu = MenuBuilder(activity)
        assertTrue(activity.onCreateOptionsMenu(menu))
        // Items are keyed by title, and the menu must hold exactly 主页 and 刷新.
        val items = (0 until menu.size()).map { menu.getItem(it) }.associateBy { it.title.toString() }
        assertEquals(setOf("主页", "刷新"), items.keys)
        assertTrue(activity.onOptionsItemSelected(items.getValue("刷新")))
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
        // Loading another URL first shows that 主页 really loads activity.url again.
        activity.web.loadUrl("about:blank")
        activity.onOptionsItemSelected(items.getValue("主页"))
        assertEquals(activity.url, shadowOf(activity.web).lastLoadedUrl)
    }

    /**
     * Its method names drive MenuHelper in the next test. Per the assertions, each name after
     * menu_ is split at underscores into nested submenus, a > b and a > c > d, with the shared a
     * merged into one item.
     */
    class Nested : android.app.Activity() {
        fun menu_a_b() {}
        fun menu_a_c_d() {}
    }

    @Test
    fun nestedMenuNamesLandInSubmenus() {
        val menu = MenuBuilder(launch())
        val helper = MenuHelper(Nested())
        helper.createMenu(menu)
        assertEquals(1, menu.size())
        val a = menu.getItem(0).subMenu!!
        assertEquals("a", menu.getItem(0).title)
        val titles = (0 until a.size()).map { a.getItem(it).title.toString() }.sorted()
        assertEquals(listOf("b", "c"), titles)
        val c = (0 until a.size()).map { a.getItem(it) }.first { it.title == "c" }.subMenu!!
        assertEquals("d", c.getItem(0).title)
        // onMenu answers false for an item that opens a submenu and true for a leaf.
        assertFalse(helper.onMenu(menu.getItem(0)))
        assertTrue(helper.onMenu(c.getItem(0)))
    }
}
