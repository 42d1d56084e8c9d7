/*
 * Helpers for files on disk. ensureDirectory creates only the parent folders of a path.
 * compressFile downsamples an image by powers of two and rewrites it as a JPEG at quality 80.
 */
package com.dordato.ywpsweixin.ywpsshopandroid

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

object FileUtils {
    // 压缩后图片的最长边
    private const val MAX_SIDE = 1280

    /**
     * 创建文件所在的目录
     * @return path 对应的文件
     */
    fun ensureDirectory(path: String): File {
        val file = File(path)
        // Only the parent folders are made here; the file itself is not created.
        file.parentFile?.mkdirs()
        return file
    }

    /**
     * 把 path 的图片缩小到最长边不超过 MAX_SIDE，以 JPEG 写入 compressPath
     * @return compressPath 对应的文件；path 不是图片时不写入
     */
    fun compressFile(path: String, compressPath: String): File {
        val file = File(compressPath)
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, bounds)
        val options = BitmapFactory.Options()
        options.inSampleSize = 1
        // Example: for a 2000×1500 image, 2000/1 > 1280, so inSampleSize becomes 2; then 2000/2 =
        // 1000 ends the loop and the bitmap decodes at 1000×750.
        while (maxOf(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2
        }
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return file
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bitmap.recycle()
        return file
    }
}
