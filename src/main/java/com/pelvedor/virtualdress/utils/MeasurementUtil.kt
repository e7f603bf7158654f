/*
 * Copies image assets into a cache directory when constructed, then uploads them with the
 * session's height, weight and gender as a multipart request. The constructor records each copied
 * file in a lateinit field and raises its front or side flag. getMeasurement reads those fields,
 * so it sends nothing until both flags are true. The server's JSON reply, or the error, goes to
 * the ResponseCallback.
 */
package com.pelvedor.virtualdress.utils

import android.app.Activity
import android.util.Log
import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.controllers.SessionController
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Declares IOException because opening an asset in saveFileInCache happens outside its try block,
 * so a failed open escapes to the caller.
 */
class MeasurementUtil @Throws(IOException::class) constructor(activity: Activity, cacheDir: File, responseCallback: ResponseCallback) {
    private lateinit var frontFile: File
    private lateinit var sideFile: File
    /**
     * Each flag is set only together with its file, so a true flag means the matching lateinit
     * file is safe to read.
     */
    var front = false
    var side = false
    private val sessionController: SessionController?
    private var activity: Activity? = null
    private var responseCallback: ResponseCallback? = null
    private lateinit var cacheDir: File

    interface ResponseCallback {
        fun onCallback(e: Exception?, response: JsonObject?)
    }

    @Throws(IOException::class)
    private fun saveFileInCache(file_name: String) {
        val asset = activity?.assets
        // read the asset file
        val inputStream = asset?.open(file_name)
        try {
            val outfile = File(cacheDir, file_name)
            val out = FileOutputStream(outfile)
            // now write it to the out file, which is in the cache of your phone.
            // set the appropriate buffer size
            val buffer = ByteArray(4096)
            var read: Int
            // read returns the byte count, or -1 at end of stream; only the filled part is
            // written, so a 10000-byte asset copies as 4096, 4096 and then 1808 bytes.
            while (inputStream?.read(buffer).also { read = it!! } != -1) {
                out.write(buffer, 0, read)
            }
            // The output is flushed and closed before the file is recorded, so the upload reads
            // the complete copy.
            out.flush()
            out.close()
            // Each branch sets a flag together with its file, which keeps the guard in
            // getMeasurement consistent.
            if (file_name == "") {
                frontFile = outfile
                front = true
            } else {
                side = true
                sideFile = outfile
            }
        } catch (e: IOException) {
            // A failed copy is only logged and leaves its flag false, so getMeasurement later does
            // nothing.
            e.printStackTrace()
        } finally {
            inputStream?.close()
        }
    }

    fun getMeasurement() {
        // If either image is missing, nothing is sent and the callback is never called.
        if (front && side) {
            // Only an exact "male" gives true; any other value gives false.
            val isMale = sessionController!!.gender == "male"
            Ion.with(activity)
                .load("https://203.0.113.10/get-body-measure")
                .setMultipartParameter("uniqueName", activity?.getString(R.string.app_name))
                .setMultipartParameter("height", sessionController.enteredHeight.toString())
                .setMultipartParameter("weight", sessionController.enteredWeight.toString())
                .setMultipartParameter("isMale", isMale.toString())
                .setMultipartFile("frontFile", frontFile)
                .setMultipartFile("sideFile", sideFile)
                .asJsonObject()
                .setCallback { e, result ->
                    if (responseCallback != null)
                        // The callback runs before logging and gets both the error and the result.
                        responseCallback!!.onCallback(e, result)
                    if (e == null) { // do stuff with the result
                        Log.e("results", result.toString())
                    } else {
                        e.printStackTrace()
                    }
                }
        }
    }

    init {
        // These fields are set before the copies because saveFileInCache reads activity and
        // cacheDir.
        sessionController = SessionController.getInstance()
        this.activity = activity
        this.responseCallback = responseCallback
        this.cacheDir = cacheDir
        saveFileInCache("")
        saveFileInCache("")
    }
}
