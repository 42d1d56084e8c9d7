/*
 * Tests of the web page's image upload. onShowFileChooser shows a 拍照/相册 list, and the tests follow
 * each path to what the page's callback receives. The camera path needs the camera permission,
 * takes a picture into a FileProvider temp file, records it in the media store and hands back a
 * compressed file copy. The album path picks an image, crops it square and hands back the cropped
 * URI. Every cancel must hand back one empty or null answer.
 */
package com.dordato.ywpsweixin.ywpsshopandroid

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.webkit.WebChromeClient.FileChooserParams
import com.soundcloud.android.crop.Crop
import com.soundcloud.android.crop.CropImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Stand-in for the device's media store as it is under legacy storage, where the _data column is taken. */
class LegacyMediaStore : ContentProvider() {
    /**
     * Keeps each insert's table and values so a test can check what the app recorded; every insert
     * returns the table URI it was given.
     */
    val inserted = mutableListOf<Pair<Uri, ContentValues?>>()
    override fun insert(uri: Uri, values: ContentValues?) = uri.also { inserted.add(it to values) }
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val activity = launch()
    /**
     * Each call of the page's file callback appends its answer here, null included.
     */
    private val handedBack = mutableListOf<Array<Uri>?>()

    /** The page's file input opens the chooser; item 0 拍照, 1 相册, null cancels it. */
    private fun choose(item: Int?) {
        // Only the mode and accepted types carry information; the other members are filled in to
        // satisfy the abstract class.
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        assertTrue(activity.web.webChromeClient!!.onShowFileChooser(activity.web, { handedBack.add(it) }, params))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("拍照", "相册"), shadowOf(dialog).items.map { it.toString() })
        if (item == null) dialog.cancel() else shadowOf(dialog).clickOnItem(item)
        idle()
    }

    @Test
    fun cameraPictureIsCompressedAndHandedBack() {
        // Registered under the media store authority, so the app's insert of the picture lands
        // here.
        val mediaStore = Robolectric.setupContentProvider(LegacyMediaStore::class.java, MediaStore.AUTHORITY)
        // Granting the permission first means no permission request comes before the camera
        // intent.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        choose(0)
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Only the folder of the output URI is checked, not the file name.
        assertEquals("content://ywps.fileprovider/external/jmld_wmp/temp", output.toString().substringBeforeLast('/'))
        // The provider path /external/... maps to the same path under external storage, where the
        // picture is written as the camera would write it.
        val picture = File(Environment.getExternalStorageDirectory(), output.path!!.removePrefix("/external/"))
        // A 2000×1500 picture: compressFile halves it once, since 2000 > 1280 and 1000 ≤ 1280,
        // which gives the 1000 width checked below.
        picture.outputStream().use { Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }

        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        // The two single() calls show the callback fired once with exactly one URI, a file URI of
        // the compressed copy.
        val uri = handedBack.single()!!.single()
        assertEquals("file", uri.scheme)
        val compressed = File(uri.path!!).readBytes()
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), compressed.take(2))
        assertEquals(1000, BitmapFactory.decodeByteArray(compressed, 0, compressed.size).width)
        val (table, values) = mediaStore.inserted.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, table)
        // The media store entry points at the original picture, not the compressed copy.
        assertEquals(picture.path, values!!.getAsString(MediaStore.Images.Media.DATA))
    }

    @Test
    fun albumPictureIsCroppedSquareAndHandedBack() {
        choose(1)
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        // The chooser intent carries the image pick intent as EXTRA_INTENT.
        assertEquals("image/*", pick.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val picked = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        val crop = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(CropImageActivity::class.java.name, crop.component!!.className)
        assertEquals(picked, crop.data)
        // aspect_x and aspect_y of 1 ask the crop screen for a square.
        assertEquals(1, crop.getIntExtra("aspect_x", 0))
        assertEquals(1, crop.getIntExtra("aspect_y", 0))
        Robolectric.buildActivity(CropImageActivity::class.java, crop).setup()

        // The cropped image's URI is read back from the crop intent and must be handed to the page
        // unchanged.
        val cropped = Crop.getOutput(crop)
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped))
        assertEquals(cropped, handedBack.single()!!.single())
    }

    @Test
    fun eachCancelHandsBackNothing() {
        // Answers whichever activity was last started for a result.
        fun answer(code: Int, data: Intent? = null) =
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, code, data)
        // Each entry stops one path at a different step; the crop case picks an image first, then
        // cancels the crop.
        val cancels = mapOf<String, () -> Unit>(
            "chooser" to { choose(null) },
            "camera permission" to {
                choose(0)
                val request = shadowOf(activity).lastRequestedPermission
                shadowOf(activity).nextStartedActivityForResult // the system's permission dialog
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            },
            "camera" to {
                shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
                choose(0)
                answer(Activity.RESULT_CANCELED)
            },
            "album" to { choose(1); answer(Activity.RESULT_CANCELED) },
            "crop" to { choose(1); answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/7"))); answer(Activity.RESULT_CANCELED) })
        for ((name, cancel) in cancels) {
            handedBack.clear()
            cancel()
            // single() fails unless the callback ran exactly once, and that answer must be null or
            // empty.
            assertEquals(name, 0, handedBack.single()?.size ?: 0)
            // No activity may remain waiting for a result after a cancel.
            assertNull(shadowOf(activity).nextStartedActivityForResult)
        }
    }
}
