/*
 * Shows a live camera preview in a TextureView with a 3D outfit image placed over it. The user
 * picks a left or right view and cycles through the normal, half and full variants, then captures
 * the composed frame and opens TryOnActivity with it. onCreate calls init only once permissions
 * are granted, and init registers this activity as the texture listener, so the camera opens only
 * after that, in onSurfaceTextureAvailable, and is released in onSurfaceTextureDestroyed. The
 * click handlers share isLeftImage, isProceeded, leftImage, rightImage and baseY, and reset puts
 * all of them back to the starting state.
 */
package com.pelvedor.virtualdress.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.base.BaseActivity
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_try_on3_d.*
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Acts as its own SurfaceTextureListener, so the camera's lifetime follows the preview surface
 * rather than the activity callbacks.
 */
class TryOn3DActivity : BaseActivity(), TextureView.SurfaceTextureListener {

    /**
     * Holds the value from sessionController.getEnteredHeight(), which init uses to work out
     * baseY.
     */
    var height = 0
    private val maxScale = 600
    /**
     * Measured in dp, like maxScale; it is added to baseY once a side is chosen, which moves the
     * outfit down.
     */
    private val avgHeadToNeckLength = 75
    private val shirtMargin = 200
    private lateinit var mCamera: Camera
    private val PermissionsCode = 12
    private var textureViewWidth = 0
    private var textureViewHeight = 0
    /**
     * Set to true once a side is chosen; it makes the close button reset the view instead of
     * leaving the screen.
     */
    private var isProceeded = false
    /**
     * The starting pixel y of outfitIV and instructionsTV, worked out once in init and restored by
     * reset.
     */
    private var baseY: Float = 0f
    /**
     * Null means no side is chosen yet; true is left and false is right. The variant button reads
     * it to reload the chosen side.
     */
    private var isLeftImage: Boolean? = null
    private var leftImage = ""
    private var rightImage = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_try_on3_d)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        checkSelfPermission()
    }

    private fun init() {

        leftImage = sessionController.clothes3dModel.normalLeftImage
        rightImage = sessionController.clothes3dModel.normalRightImage

        changeIcon(variantIV, "normal")
        changeIcon(closeIV, "3dCloseBtn")
        changeIcon(leftIV, "3dLeftRightBtn")
        changeIcon(rightIV, "3dLeftRightBtn")
        changeIcon(leftCaptureIV, "captureBtn")
        changeIcon(rightCaptureIV, "captureBtn")

        utils.setText(instructionsTV)

        height = sessionController.getEnteredHeight()

        // For example, a height of 170 gives 600 - 425 = 175 dp. A height of 240 gives 0, and
        // anything larger gives a negative offset, which moves the views upward.
        var diff = maxScale - height * 2.5

        baseY = utils.convertDpToPixel(diff.toFloat(), this)

        outfitIV.y = baseY
        instructionsTV.y = baseY


        textureView.surfaceTextureListener = this

        // Choosing a side loads that side's image for the current variant. It shows the capture
        // button for this side and the choose button for the other side.
        leftLO.setOnClickListener {

            isLeftImage = true
            isProceeded = true

            Glide.with(this).load(leftImage).into(outfitIV)
            outfitIV.y = baseY + utils.convertDpToPixel(avgHeadToNeckLength.toFloat(), this)

            leftLO.visibility = View.GONE
            leftCaptureLO.visibility = View.VISIBLE
            rightCaptureLO.visibility = View.GONE
            rightLO.visibility = View.VISIBLE
            instructionsTV.visibility = View.GONE

        }
        rightLO.setOnClickListener {
            isLeftImage = false
            isProceeded = true

            Glide.with(this).load(rightImage).into(outfitIV)
            outfitIV.y = baseY + utils.convertDpToPixel(avgHeadToNeckLength.toFloat(), this)

            rightLO.visibility = View.GONE
            rightCaptureLO.visibility = View.VISIBLE
            leftCaptureLO.visibility = View.GONE
            leftLO.visibility = View.VISIBLE
            instructionsTV.visibility = View.GONE

        }
        leftCaptureLO.setOnClickListener {
            captureAndProceed()
        }
        rightCaptureLO.setOnClickListener {
            captureAndProceed()
        }
        closeIV.setOnClickListener {
            if (isProceeded) {
                reset()
            } else {
                onBackPressed()
            }
        }
        // The tag cycles normal → half → full → normal. Any other tag, including null (toString
        // gives "null"), falls to the else branch and restarts at normal.
        variantIV.setOnClickListener {
            if (it.tag.toString() == "normal") {
                it.tag = "half"
                leftImage = sessionController.clothes3dModel.halfLeftImage
                rightImage = sessionController.clothes3dModel.halfRightImage
            } else if (it.tag.toString() == "half") {
                it.tag = "full"
                leftImage = sessionController.clothes3dModel.fullLeftImage
                rightImage = sessionController.clothes3dModel.fullRightImage
            } else {
                it.tag = "normal"
                leftImage = sessionController.clothes3dModel.normalLeftImage
                rightImage = sessionController.clothes3dModel.normalRightImage
            }

            // Clicking the active side again reloads outfitIV with the new variant's image and
            // offset. If no side is chosen, only the URLs and icon change.
            if (isLeftImage != null && isLeftImage!!) {
                leftLO.performClick()
            } else if (isLeftImage != null && !isLeftImage!!) {
                rightLO.performClick()
            }

            changeIcon(variantIV, it.tag.toString())
        }


    }

    /**
     * The current preview frame is first copied into holderIV as a plain bitmap, so that the
     * snapshot of frame can include the camera image. The result goes through sessionController
     * for TryOnActivity to read.
     */
    private fun captureAndProceed() {
        holderIV.setImageBitmap(textureView.bitmap)

        sessionController.capturedOutfit3d = getBitmapFromView(frame)
        startActivity(Intent(this, TryOnActivity::class.java).putExtra("is3d", true))
        // The reset waits one second so the screen stays as captured while the next activity
        // opens.
        Handler().postDelayed({ reset() }, 1000)
    }

    private fun reset() {
        holderIV.setImageBitmap(null)
        outfitIV.setImageResource(R.drawable.three_d_placeholder)
        outfitIV.y = baseY
        instructionsTV.visibility = View.VISIBLE
        rightLO.visibility = View.VISIBLE
        rightCaptureLO.visibility = View.GONE
        leftCaptureLO.visibility = View.GONE
        leftLO.visibility = View.VISIBLE
        isProceeded = false
        isLeftImage = null
        leftImage = sessionController.clothes3dModel.normalLeftImage
        rightImage = sessionController.clothes3dModel.normalRightImage

        variantIV.tag = "normal"
        changeIcon(variantIV, variantIV.tag.toString())
    }

    /**
     * The three variant tags map to their button image keys. Any other string is passed to
     * getImage as the key itself, which is how init loads the close, arrow and capture icons.
     */
    private fun changeIcon(iv: ImageView, variantType: String) {

        lateinit var image: String

        if (variantType == "normal") {
            image = sessionController.getImage("3dNormalBtn")
        } else if (variantType == "half") {
            image = sessionController.getImage("3dHalfBtn")
        } else if (variantType == "full") {
            image = sessionController.getImage("3dFullBtn")
        } else {
            image = sessionController.getImage(variantType)
        }

        Glide.with(this).load(image).into(iv)
    }

    /**
     * init(), which opens the camera once the texture view is ready, runs only when the
     * permissions are already granted. Storage is needed only below Android 10, where it can still
     * be granted.
     */
    private fun checkSelfPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        ) {
            init()
        } else
        {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE

                ).filter { Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || it == Manifest.permission.CAMERA }
                    .toTypedArray(), PermissionsCode
            )
        }
    }

    /**
     * Size changes are ignored, so textureViewWidth and textureViewHeight keep the values from
     * when the surface first became available.
     */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {}
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {}
    /**
     * The preview is stopped before the camera is released. Returning true lets the TextureView
     * release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
        mCamera.stopPreview()
        mCamera.release()
        return true
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {

        textureViewWidth = width
        textureViewHeight = height

        // Camera.open() with no argument opens the first back-facing camera. A 90° display
        // orientation shows its landscape sensor upright on a portrait screen.
        mCamera = Camera.open()
        mCamera.setDisplayOrientation(90)

        // An IOException here is ignored, and startPreview still runs.
        try {
            mCamera.setPreviewTexture(surface!!)
        } catch (e: IOException) {
        }

        mCamera.startPreview()

        textureView.alpha = 1.0f
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == PermissionsCode) {
            // If the array is empty, as when the request is cancelled, all returns true and the
            // flow is handled as granted.
            val result = grantResults.all {
                it == PackageManager.PERMISSION_GRANTED
            }

            // On success, MainActivity is opened with no transition animation and this activity
            // finishes, instead of init being called here.
            if (result) {
                overridePendingTransition(0, 0)
                startActivity(Intent(this, MainActivity::class.java))
                overridePendingTransition(0, 0)
                finish()

            } else {
                // After the dialog is shown, the request is made again straight away while Android
                // still shows it; after "don't ask again" only the dialog shows.
                utils.singleDialog(
                    this,
                    "",
                    "Permission(s) are required",
                    false,
                    false,
                    ""
                )
                if (permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) })
                    ActivityCompat.requestPermissions(this, permissions, PermissionsCode)
            }
        }
    }

    /**
     * The view must already be laid out. A width or height of 0 makes Bitmap.createBitmap throw
     * IllegalArgumentException.
     */
    private fun getBitmapFromView(view: View): Bitmap {
        //Define a bitmap with the same size as the view
        val returnedBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        //Bind a canvas to it
        val canvas = Canvas(returnedBitmap)
        // draw the view on the canvas
        view.draw(canvas)
        //return the bitmap
        return returnedBitmap
    }

    private fun saveImage(finalBitmap: Bitmap) {
        val root = Environment.getExternalStorageDirectory().toString()
        val myDir = File("$root/${getString(R.string.app_name)}")
        myDir.mkdirs()
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val fileName = "$timeStamp.png"
        val file = File(myDir, fileName)
        if (file.exists()) {
            file.delete()
        }
        try {
            val out = FileOutputStream(file)
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()

            mountImage(file.absolutePath)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun mountImage(path: String) {
        var text = utils.getString("saveImage")
        if (text.isNullOrEmpty()) text = "Photo save successfully."
        MediaScannerConnection.scanFile(this, arrayOf(path), null) { _, _ ->
            runOnUiThread {
                Toast.makeText(
                    this@TryOn3DActivity,
                    text,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
