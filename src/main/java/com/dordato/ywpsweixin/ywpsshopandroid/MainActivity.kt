/*
 * Hosts one web page in a Tencent X5 WebView and connects it to native features: a splash screen,
 * a toolbar for sub-pages, JavaScript alert and confirm dialogs, image upload by camera or
 * gallery, QR scanning and pay-result broadcasts. A non-empty "url" extra switches the activity
 * into sub-page mode, which changes the start URL, shows the toolbar and skips the splash delay.
 * Activity results and permission requests go through callback maps keyed by integer codes, and
 * one shared map hands out a code for each string key. The pay-result receiver is registered in
 * onCreate and unregistered in onDestroy, and it loads a URL from each broadcast into the page.
 */
package com.dordato.ywpsweixin.ywpsshopandroid

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import com.dordato.ywpsweixin.ywpsshopandroid.view.CustomProgressDialog
import com.dordato.ywpsweixin.ywpsshopandroid.wxapi.Payer
import com.dordato.ywpsweixin.ywpsshopandroid.zxing.CaptureActivity
import com.soundcloud.android.crop.Crop
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import java.io.File

import kotlin.concurrent.thread

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        val REQUEST_CAMERA_PERMISSION_CODE = 0

        /**
         * Action the local receiver in onCreate listens for; a matching broadcast must carry an
         * "action" string extra, which is the URL that gets loaded.
         */
        val PAY_RESULT_ACTION = "wechat pay result"
        val PAY_RESULT_KEY = "wechat pay result key"
    }

    /**
     * Lazy, so findViewById first runs on use inside onCreate after setContentView; touching it
     * earlier would fail the cast on a null view.
     */
    val mWebView by lazy { findViewById(R.id.wv_main) as WebView }

    /**
     * The millisecond timestamp makes each launch's start URL distinct, e.g. Config.HomeUrl +
     * "?t=1234567890123"; a non-empty "url" extra replaces it.
     */
    internal var url = "${Config.HomeUrl}?t=${System.currentTimeMillis()}"
    /**
     * Set only when the launch intent carried a non-empty "url" extra; it decides toolbar
     * visibility, the splash delay and whether page titles go into the toolbar.
     */
    internal var isSubPage = false

    // Host of the page in the web view; the payer bridge answers pages on Config.SiteHost only
    @Volatile internal var pageHost: String? = null

    internal var menuHelper = MenuHelper(this)

    /**
     * Handlers by request code; a later call with the same key replaces the handler, and handlers
     * stay registered after they run.
     */
    val activityResultListeners = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    /**
     * Shared by startActivityForResult and checkPermission, so codes run 1, 2, 3 in order of first
     * use across both, and one key always reuses its code.
     */
    val activityResultListenerKeys = mutableMapOf<String, Int>()

    /**
     * Granted and denied callbacks for one request share the code from activityResultListenerKeys.
     */
    val permissionResultListeners = mutableMapOf<Int, () -> Unit>()
    val permissionDeniedListeners = mutableMapOf<Int, () -> Unit>()

    private var mPayResultReceiver: BroadcastReceiver? = null

    /**
     * Both getters look the view up again on every access instead of caching it.
     */
    val splash: LinearLayout
        get() = findViewById(R.id.ll) as LinearLayout
    val toolbar: Toolbar
        get() = findViewById(R.id.activity_main_toolbar) as Toolbar

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets content draw behind the status bar, which is then made transparent.
        with(window.decorView, {
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        })
        window.statusBarColor = Color.TRANSPARENT

        setContentView(R.layout.activity_main)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // An empty extra leaves the home URL and home mode untouched.
        intent.getStringExtra("url")?.let {
            if (it.isNotEmpty()) {
                url = it
                isSubPage = true
            }
        }

        // The splash screen stays up for ten seconds on the home page only
        thread(isDaemon = false) {
            if (!isSubPage) {
                java.lang.Thread.sleep(10000)
            }
            // Runs on the background thread, so closeSplash posts the visibility change to the UI
            // thread.
            closeSplash()
        }

        configToolbar()

        mPayResultReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == PAY_RESULT_ACTION) {
                    // The !! throws if a matching broadcast arrives without extras.
                    mWebView.loadUrl(intent.extras!!.getString("action"))
                }
            }
        }
        val filter = IntentFilter(PAY_RESULT_ACTION)
        // Only broadcasts sent through LocalBroadcastManager inside this process reach the
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPayResultReceiver, filter)


        val mWebSettings = mWebView.settings
        mWebSettings.domStorageEnabled = true
        mWebSettings.setAppCacheEnabled(false)
        mWebSettings.allowFileAccess = true
        mWebSettings.setGeolocationEnabled(true)
        mWebSettings.useWideViewPort = true
        mWebSettings.loadWithOverviewMode = true
        mWebSettings.javaScriptEnabled = true
        // The page sees the default user agent with " AndroidApp" appended.
        mWebSettings.userAgentString = "${mWebSettings.userAgentString} AndroidApp"

        mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)

        setAlert(mWebView)

        // The Payer instance becomes the global JavaScript object "payer" in loaded pages.
        mWebView.addJavascriptInterface(Payer(this), "payer")

        goHome()

        mWebView.setWebViewClient(object : WebViewClient() {
            // One dialog per client; each new page start dismisses the previous dialog before
            // showing a new one, so at most one stays visible.
            private var progressDialog: CustomProgressDialog? = null

            override fun onPageStarted(webView: WebView, url: String, bitmap: Bitmap?) {
                super.onPageStarted(webView, url, bitmap)
                pageHost = Uri.parse(url).host
                // No progress dialog is shown while the splash is visible, so the first home load
                // under the splash shows none.
                if (splash.visibility == View.GONE) {
                    progressDialog?.dismiss()
                    progressDialog = CustomProgressDialog(this@MainActivity, R.style.progress_dialog)
                    progressDialog?.show()
                }
            }

            override fun onPageFinished(webView: WebView, url: String) {
                super.onPageFinished(webView, url)
                progressDialog?.dismiss()
                if (isSubPage) {
                    // The home page has no visible toolbar, so only sub-pages show the document
                    // title.
                    toolbar.title = webView.title
                }
            }

            // Always returns true, so the WebView never navigates by itself; ordinary URLs are
            // loaded explicitly through loadUrl.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.v("urlLoading", url)
                if (url != null && parseScheme(url)) {
                    // App links are handed over to the system instead of the web view
                    try {
                        Log.v("urlLoading", "start alipay")
                        // Clearing the component and adding BROWSABLE means the parsed intent can
                        // only reach activities that accept browsable intents, not a component
                        // named in the URL; a bad URI or missing handler is only logged.
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.e("urlloading", "err", e)
                    }
                } else if (view != null) {
                    view.loadUrl(url)
                }
                return true
            }

            fun parseScheme(url: String): Boolean {
                if (url.toLowerCase().contains("platformapi/startapp")) {
                    return true
                } else if (url.contains("web-other")) {
                    return false
                }
                return false
            }
        })

        // Updator runs on its own thread, receiving this activity.
        Thread(Updator(this)).start()
    }

    fun closeSplash() {
        runOnUiThread {
            splash.visibility = View.GONE
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onRestart() {
        super.onRestart()
    }

    /**
     * Gives each string key a stable request code, e.g. "scan" first gets 1, a later "crop" gets
     * 2, and another "scan" call reuses 1 and replaces its handler.
     */
    fun startActivityForResult(intent: Intent, key: String, handler: (Int, Intent?) -> Unit) {
        val requestCode = activityResultListenerKeys.get(key) ?: run {
            val result = activityResultListenerKeys.size + 1
            activityResultListenerKeys.put(key, result)
            result
        }
        activityResultListeners.put(requestCode, handler)
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Codes with no registered handler are ignored.
        activityResultListeners[requestCode]?.invoke(resultCode, data)
    }

    internal fun configToolbar() {

        // The navigation icon ends the activity, while the hardware back button walks web history
        // first.
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_revert)
        toolbar.setNavigationOnClickListener {
            goBack()
        }

        if (!isSubPage) {
            // Home mode hides the action bar, so only sub-pages show the toolbar.
            supportActionBar!!.hide()
        }

    }

    internal fun goHome() {
        mWebView.loadUrl(url)
    }

    internal fun goBack() {
        finish()
    }

    internal fun setAlert(webView: WebView) {
        webView.setWebChromeClient(object : WebChromeClient() {
            // Returning true takes over the alert; result.confirm must be called to resume the
            // page script, and with cancel disabled OK is the only way out.
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                val b = AlertDialog.Builder(this@MainActivity)
                b.setTitle("提示")
                b.setMessage(message)
                b.setPositiveButton(android.R.string.ok) { dialog, which -> result.confirm() }
                b.setCancelable(false)
                b.create().show()
                return true
            }

            override fun onJsConfirm(view: WebView, url: String,
                                     message: String, result: JsResult): Boolean {
                val b = AlertDialog.Builder(this@MainActivity)
                b.setTitle("确认")
                b.setMessage(message)
                b.setPositiveButton(android.R.string.ok) { dialog, which -> result.confirm() }
                b.setNegativeButton(android.R.string.cancel) { dialog, which -> result.cancel() }
                b.create().show()
                return true
            }

            // Older single-file chooser callback; the chosen Uri, or null, goes straight to the
            // page.
            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                selectImage(uploadMsg)
            }

            override fun onShowFileChooser(webView: WebView,
                                           filePathCallback: ValueCallback<Array<Uri>>,
                                           fileChooserParams: FileChooserParams): Boolean {
                // Adapts the single-Uri flow to the array callback; null becomes an empty array so
                // the page is still answered.
                selectImage(object : ValueCallback<Uri> {
                    override fun onReceiveValue(uri: Uri?) {
                        val uris: Array<Uri> = if (uri != null) {
                            arrayOf(uri)
                        } else {
                            emptyArray()
                        }
                        filePathCallback.onReceiveValue(uris)
                    }
                })
                return true
            }
        })
    }

    override fun onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            super.onBackPressed()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is unregistered before the WebView is destroyed, so no late broadcast can
        // load into a destroyed view.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPayResultReceiver)
        mWebView.removeAllViews()
        mWebView.destroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return menuHelper.onMenu(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return menuHelper.createMenu(menu)
    }

    internal fun menu_主页() {
        goHome()
    }

    internal fun menu_刷新() {
        mWebView.reload()
    }

    fun checkPermission(permission: String, key: String, denied: () -> Unit = {}, handler: () -> Unit) {
        // Below Android M, or when already granted, the handler runs at once on the calling thread
        // and nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            val code = activityResultListenerKeys.get(key) ?: run {
                val result = activityResultListenerKeys.size + 1
                activityResultListenerKeys.put(key, result)
                result
            }
            permissionResultListeners.put(code, handler)
            permissionDeniedListeners.put(code, denied)
            requestPermissions(arrayOf(permission), code)
        } else {
            handler()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first result is checked; an empty result, as with an interrupted request,
        // counts as denied.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionResultListeners.get(requestCode)?.invoke()
        } else {
            permissionDeniedListeners.get(requestCode)?.invoke()
        }
    }

    fun startScanningActivity() {
        var intent = Intent(this, CaptureActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityForResult(intent, "scan") { resultCode, data ->
            if (resultCode == Activity.RESULT_OK) {
                val body = data!!.extras!!.getString("result")
                // JSONObject.quote turns the text into a JavaScript string literal, e.g. a"b
                // becomes scanQrCode_callback("a\"b"), so quotes in a scan cannot break the
                // script.
                mWebView.evaluateJavascript("scanQrCode_callback(${JSONObject.quote(body.toString())})", null)
            }
        }
    }

    fun selectImage(uploadMsg: ValueCallback<Uri>) {
        // Cancelling reports null, so the page's pending file request is always answered; item 0
        // opens the camera and item 1 the gallery.
        AlertDialog.Builder(this)
                .setOnCancelListener(DialogInterface.OnCancelListener { uploadMsg.onReceiveValue(null) })
                .setItems(arrayOf("拍照", "相册"), { dialog, which ->
                    when (which) {
                        0 -> openCamera(uploadMsg)
                        1 -> chosePic(uploadMsg)
                    }
                }).show()
    }

    fun createTempImageFilePath(): String {
        val externalStorageDirectory = Environment.getExternalStorageDirectory()
        // Names the file by millisecond timestamp, e.g. ".../jmld_wmp/temp/1234567890123.jpg"; two
        // calls in the same millisecond give the same path.
        return "${externalStorageDirectory.path}/jmld_wmp/temp/${System.currentTimeMillis()}.jpg";
    }

    /**
     * Writes the compressed copy to a fresh temp path and leaves the original file in place.
     */
    fun compressPicture(path: String): File {
        val compressPath = createTempImageFilePath()
        FileUtils.ensureDirectory(compressPath)
        return FileUtils.compressFile(path, compressPath)
    }

    private fun openCamera(uploadMsg: ValueCallback<Uri>) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val imagePath = createTempImageFilePath()
        val file: File = FileUtils.ensureDirectory(imagePath)
        // The write grant lets the camera app write its picture to the exposed file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, exposeFile(file, intent, write = true))
        // A denied camera permission answers the page with null.
        checkPermission(
                android.Manifest.permission.CAMERA,
                "takePicture", { uploadMsg.onReceiveValue(null) }) {
            startActivityForResult(intent, "REQ_CAMERA") { resultCode, data ->
                if (resultCode == RESULT_OK) {
                    // The full-size original is added to the gallery, while the page gets the
                    // compressed copy.
                    addImageGallery(imagePath)
                    uploadMsg.onReceiveValue(Uri.fromFile(compressPicture(imagePath)))
                } else {
                    uploadMsg.onReceiveValue(null)
                }
            }
        }
    }

    fun addImageGallery(path: String) {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DATA, path)
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // Registers the existing file by its path in the DATA column, so it appears in the
        // gallery.
        contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }

    private fun chosePic(uploadMsg: ValueCallback<Uri>) {
        val innerIntent = Intent(Intent.ACTION_GET_CONTENT)
        innerIntent.setType("image/*")
        val chooser = Intent.createChooser(innerIntent, null)
        // The result code is not checked; any returned data goes on to cropping.
        startActivityForResult(chooser, "REQ_CHOOSE") { resultCode, data ->
            if (data != null)
                afterChosePic(data, uploadMsg)
            else
                uploadMsg.onReceiveValue(null)
        }
    }

    private fun afterChosePic(returnIntent: Intent, uploadMsg: ValueCallback<Uri>) {
        val cropped = Uri.fromFile(File(createTempImageFilePath()))
        // Crops the picked image to a square saved in a new temp file, and the page receives that
        // cropped file uncompressed.
        val intent = Crop.of(returnIntent.data, cropped)
                .asSquare()
                .getIntent(this)
        startActivityForResult(intent, "crop") { resultCode, data ->
            if (resultCode == RESULT_OK) {
                uploadMsg.onReceiveValue(cropped)
            } else {
                uploadMsg.onReceiveValue(null)
            }
        }
    }

    fun exposeFile(file: File, intent: Intent, read: Boolean = true, write: Boolean = false): Uri {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Grant flags are added only on N and later; by default the grant is read-only.
            if (read) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            if (write) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            return FileProvider.getUriForFile(this, "ywps.fileprovider", file)
        } else {
            return Uri.fromFile(file)
        }
    }
}
