/*
 * Scans a QR code from the live camera preview. surfaceCreated opens the camera and registers this
 * activity for preview frames. onPreviewFrame tries to decode each frame and finishes with the
 * text on the first success. surfaceDestroyed stops and releases the camera. The camera and
 * preview size are shared state, set when the surface appears and read on every frame.
 */
package com.dordato.ywpsweixin.ywpsshopandroid.zxing

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * 扫描二维码：显示相机预览，逐帧解码，读到二维码后把文字放在 "result" 中返回；返回键取消
 */
class CaptureActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private var camera: Camera? = null
    // 预览尺寸，打开相机时读一次（getParameters 每帧调用代价高）
    private var previewSize: Camera.Size? = null
    /**
     * The same reader serves every frame; it is reset after each attempt, whether decoding worked
     * or not.
     */
    private val reader = QRCodeReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val surfaceView = SurfaceView(this)
        surfaceView.holder.addCallback(this)
        setContentView(surfaceView)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera = Camera.open()?.apply {
            previewSize = parameters.previewSize
            setPreviewDisplay(holder)
            setPreviewCallback(this@CaptureActivity)
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.let {
            // The callback is cleared before stopping and releasing, so no frame is delivered for
            // a released camera.
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = previewSize ?: return
        // Only the first width×height bytes, the luminance plane, are read, and the whole frame is
        // the crop area.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val text = try {
            reader.decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            // No code was found in this frame, so the method waits for the next one; the finally
            // block still resets the reader.
            return
        } finally {
            reader.reset()
        }
        setResult(Activity.RESULT_OK, Intent().putExtra("result", text))
        finish()
    }
}
