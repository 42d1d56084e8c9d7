/*
 * Checks a server for a newer app build and installs it on request. run does blocking network I/O:
 * it fetches Config.UpdateUrl, parses the JSON into UpdateInfo, and shows a dialog on the UI
 * thread when that version exceeds versionCode. Confirming downloads the APK on a new thread
 * behind a progress dialog. installApk then rejects any file whose package name or signatures
 * differ from the running app before it opens the system installer.
 */
package com.dordato.ywpsweixin.ywpsshopandroid

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.widget.Toast
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.util.IOUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class Updator(internal var activity: MainActivity) : Runnable {
    /**
     * Read once from the installed package, on the first comparison.
     */
    val versionCode: Int by lazy {
        val manager = activity.packageManager;// 获得PackageManager对象
        var info = manager.getPackageInfo(activity.packageName, 0);
        info.versionCode
    }

    override fun run() {
        try {
            // The timestamp makes each request URL distinct, which keeps caches from returning an
            // old answer.
            val urlString = "${Config.UpdateUrl}?t=${System.currentTimeMillis()}"
            val url = URL(urlString)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            val inputStream = conn.inputStream
            // Reads the whole body as UTF-8 text; use closes the reader.
            val bodyString = inputStream.reader().use { IOUtils.readAll(it) }
            var info = getUpdataInfo(bodyString)
            // Only a strictly higher number prompts: server 12 against installed 11 does, but 11
            // against 11 does not.
            if (info.version > versionCode) {//服务器版本是否比客户端版本高
                activity.runOnUiThread { showUpdataDialog(info) }
            }

        } catch (e: Exception) {
        }

    }

    protected fun showUpdataDialog(info: UpdateInfo) {
        val adb = AlertDialog.Builder(activity)
        adb.setTitle("版本升级")
        adb.setMessage(info.desc)
        // Only confirming starts the download; cancelling just closes the dialog.
        adb.setPositiveButton("确定") { dialog, which -> downLoadApk(info) }
        adb.setNegativeButton("取消") { dialog, which -> }
        adb.create().show()
    }

    protected fun downLoadApk(info: UpdateInfo) {
        val pd = ProgressDialog(activity)// 进度条对话框
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        pd.setMessage("正在下载更新")
        pd.show()

        // getFileFromServer blocks on the network, so it runs on its own thread.
        thread {
            try {
                val file = getFileFromServer(info.url, pd)
                pd.dismiss()//结束掉进度条对话框
                if (file != null) {
                    installApk(file)
                }
            } catch (e: Exception) {
                pd.dismiss()
                activity.runOnUiThread { Toast.makeText(activity.applicationContext, "获取服务器更新信息失败",
                        Toast.LENGTH_LONG).show() }
            }
        }
    }

    protected fun installApk(file: File) {
        if (!hasSameSignature(file)) {
            // The rejected package is deleted so it is not left in external storage.
            file.delete()
            throw IOException("安装包签名不一致")
        }
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW//执行动作
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(activity.exposeFile(file, intent), "application/vnd.android.package-archive")
        activity.startActivity(intent)
    }

    private fun hasSameSignature(file: File): Boolean {
        val manager = activity.packageManager
        // An archive the package manager cannot parse counts as a mismatch.
        val archive = manager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != activity.packageName) return false
        val installed = manager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
        val archiveSigs = archive.signatures ?: return false
        val installedSigs = installed.signatures ?: return false
        // Comparing sets makes order irrelevant; an archive with no signatures is rejected even if
        // the installed app also has none.
        return archiveSigs.isNotEmpty() && archiveSigs.toSet() == installedSigs.toSet()
    }


    /**
     * fastjson fills these from the JSON keys version, url and desc; absent keys keep 0 or null.
     */
    class UpdateInfo {
        var version: Int = 0//版本号
        var url: String? = null//服务器地址
        var desc: String? = null//描述
    }

    companion object {

        /**
         * 解析json数据
         * @param json 更新信息的json字符串
         * @return 解析后的更新信息
         */
        fun getUpdataInfo(json: String): UpdateInfo {
            return JSON.parseObject(json, UpdateInfo::class.java)
        }

        /**
         * 处理文件下载
         * @param url 安装包地址
         * @param pd 显示下载进度的对话框
         * @return 下载的文件，sdcard不可用时返回null
         * @throws IOException
         */
        @Throws(IOException::class)
        fun getFileFromServer(url: String?, pd: ProgressDialog): File? {
            //如果相等的话表示当前的sdcard挂载在手机上并且是可用的
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                // Reached only when external storage is mounted; otherwise null is returned
                // without connecting.
                val connUrl = URL(url)
                val conn = connUrl.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                // Progress runs in bytes: with a Content-Length of 2,000,000, reading 500,000
                // bytes shows a quarter.
                pd.max = conn.contentLength//获取到文件的大小
                val inputStream = conn.inputStream
                val file = File(Environment.getExternalStorageDirectory(), "ywandroid_new.apk")
                val fos = FileOutputStream(file)
                val bis = BufferedInputStream(inputStream)
                val buffer = ByteArray(1024)
                var len: Int = 0
                var total = 0
                try {
                    len = bis.read(buffer)
                    while (len != -1) {
                        fos.write(buffer, 0, len)
                        total += len
                        pd.progress = total
                        len = bis.read(buffer)
                    }//获取当前下载量
                } finally {
                    // The streams close even when reading throws, and the exception still reaches
                    // the caller.
                    fos.close()
                    bis.close()
                    inputStream.close()
                }
                return file
            } else {
                return null
            }
        }
    }


}
