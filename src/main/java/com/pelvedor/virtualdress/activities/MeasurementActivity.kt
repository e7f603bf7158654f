/*
 * Shows the outfit picked earlier and estimates the user's arm, waist, chest and neck lengths from
 * their entered weight. It then replaces or stores those estimates through the Parse
 * MeasurementRule class and picks a cloth size from ClothSizing rows. Everything is shared through
 * sessionController's models. The calls run in a fixed chain: init, calculation, inch conversion,
 * getMeasurement (which calls saveMeasurements when no row is found), getClothSizes, then setData.
 * From the try button, 3D outfits go through a permission check and get3dVariants before
 * TryOn3DActivity opens; flat outfits go straight to AvatarActivity. saveImage separately writes a
 * bitmap as a PNG to the shared pictures storage.
 */
package com.pelvedor.virtualdress.activities

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.base.BaseActivity
import com.pelvedor.virtualdress.utils.Utils
import com.bumptech.glide.Glide
import com.parse.ParseObject
import com.parse.ParseQuery

import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date

class MeasurementActivity : BaseActivity() {
    /**
     * Holds the ClothSizing rows; it stays null until a non-empty query result arrives, and
     * setData falls back to utils.getClothSize while it is null or empty.
     */
    var sizeList: List<ParseObject>? = null
    /**
     * These base lengths are treated as millimetres by convertToInches; calculation adds the
     * weight offset to them in place.
     */
    private var armLength: Double = 488.0
    private var waistRoundLength: Double = 756.0
    private var chestRoundLength: Double = 831.0
    private var neckRoundLength: Double = 374.0
    private var isRecordExist : Boolean = false
    private val baseWeight: Double = 40.0
    private var is3d : Boolean = false
    private val mmToCm : Double = 0.10
    private val inchValue : Double = 0.393701
    private var enteredWeight : Double = 40.0
    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to
     * checkLocalSelfPermissions.
     */
    private val storagePermission: Int = 102
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measurement)
        init()
    }

    private fun init() {

        // Defaults to false, and the flag decides which session model supplies the title and
        // image, which cloth type setData sizes for, and what the try button does.
        is3d = intent.getBooleanExtra("is3d",false)
        val title: String?
        val image: String?
        val desc : String?
        findViewById<AppCompatImageButton>(R.id.ibBack).setOnClickListener {
            onBackPressed()
        }
        if (is3d){
            title = sessionController.clothes3dModel.title
            image = sessionController.clothes3dModel.image
            findViewById<TextView>(R.id.outfitDescTV).visibility = View.GONE
            desc = ""
        }else{
            title = sessionController.clothesModel.title
            image = sessionController.clothesModel.image
            desc = sessionController.clothesModel.description
        }
        Glide.with(this)
            .load(image)
            .into(findViewById<ImageView>(R.id.outfitIV))
        Glide.with(this)
            .asGif()
            .load(R.drawable.topsun_bazar)
            .into(findViewById<ImageView>(R.id.ivProgress))
        // Must be read before calculation below, which scales the lengths from this value.
        enteredWeight = sessionController.enteredWeight.toDouble()
        findViewById<TextView>(R.id.outfitTypeTV).text = title
        findViewById<TextView>(R.id.outfitDescTV).text = desc
        findViewById<AppCompatButton>(R.id.tryBtn).setOnClickListener {
            startGalleryActivity()
        }
        findViewById<FrameLayout>(R.id.sizeFrame).setOnClickListener {
            startGalleryActivity()
        }
        // Runs once per init; because calculation adds to the fields rather than recomputing them,
        // a second call would add the offset again.
        calculation()
        // These inch estimates are what saveMeasurements uploads when no stored rule matches; a
        // matching stored row overwrites them.
        sessionController.measurementModel.waist = convertToInches(waistRoundLength)
        sessionController.measurementModel.arm = convertToInches(armLength)
        sessionController.measurementModel.chest = convertToInches(chestRoundLength)
        sessionController.measurementModel.neck = convertToInches(neckRoundLength)
        Log.e("waist",""+waistRoundLength.toString()+","+convertToInches(waistRoundLength))
        Log.e("arm",""+armLength.toString() +","+convertToInches(armLength))
        Log.e("chest",""+chestRoundLength.toString()+","+convertToInches(chestRoundLength))
        Log.e("neck",""+neckRoundLength.toString()+","+convertToInches(neckRoundLength))
        // The loader stays up until the ClothSizing query in getClothSizes finishes, whatever
        // getMeasurement finds.
        showLoader()
        getMeasurement()

    }

    // Scales the base body lengths by how far the entered weight is above the base weight
    private fun calculation() {
        // Above the base weight the rate grows with the difference. For a weight of 66, weightDiff
        // is 26 and diff is 2, so arm becomes 488 + 52 = 540 and neck, which ignores the rate,
        // becomes 374 + 26 = 400.
        var weightDiff = enteredWeight - baseWeight
        // At or below the base weight the rate is 1.0, so a weight of 35 shrinks each length by 5.
        var diff = if(weightDiff > 0) weightDiff / 13 else 1.0
        armLength += (diff * weightDiff)
        waistRoundLength += (diff * weightDiff)
        chestRoundLength += (diff * weightDiff)
        neckRoundLength += (weightDiff)
    }

    /**
     * Multiplies by mmToCm (0.10) and then by inches per centimetre, rounded half-even to 2
     * places. For example, 488 × 0.10 × 0.393701 ≈ 19.2126, which becomes 19.21.
     */
    private fun convertToInches(value : Double) : Double{
        return BigDecimal(value * mmToCm * inchValue).setScale(2,
            RoundingMode.HALF_EVEN).toDouble()
    }

    private fun checkLocalSelfPermissions() {
        // Storage is asked for only below Android 10; from then on pictures go through MediaStore
        // without it, and newer versions no longer grant it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED) ||
            ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Before Android 10 all three permissions are requested together, even if only one is
            // missing.
            var permission = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )
            // From Android 10 the storage checks above are false, so only a missing camera
            // permission reaches this point.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) permission = arrayOf(Manifest.permission.CAMERA)
            ActivityCompat.requestPermissions(
                this,
                permission,
                storagePermission
            )
        } else {
            get3dVariants()
        }
    }
    /**
     * Handles only the request code from checkLocalSelfPermissions. When every permission is
     * granted it continues to the 3D variant lookup; otherwise it shows a blocking dialog.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == storagePermission) {
            // all returns true on an empty array, so an empty grant result also goes on to
            // get3dVariants.
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                get3dVariants()
            } else {
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setCancelable(false)
                alertDialogBuilder.setTitle(R.string.app_name)
                alertDialogBuilder.setMessage("All permissions are required")
                    .setPositiveButton("OK") { dialog, _ ->
                        dialog.dismiss()
                        // Pressing OK asks again while Android still shows the request, and the
                        // dialog cannot be cancelled, so the user cannot continue to 3D try-on
                        // without granting everything; after "don't ask again" OK just closes it.
                        if (permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) })
                            checkLocalSelfPermissions()
                    }.show()
            }
        }
    }
    /**
     * Shared by the try button and the size frame. For 3D outfits it checks permissions, and
     * get3dVariants runs only once they are granted; flat outfits open AvatarActivity directly.
     */
    private fun startGalleryActivity() {
        if (is3d) {
            checkLocalSelfPermissions()
        }else{
            startActivity(Intent(this,AvatarActivity::class.java))
        }
    }

    private fun showLoader(){
        findViewById<RelativeLayout>(R.id.loProgress).visibility = View.VISIBLE
    }

    private fun hideLoader(){
        findViewById<RelativeLayout>(R.id.loProgress).visibility = View.GONE
    }

    /**
     * From Android 10 the image is inserted through MediaStore under the app name inside Pictures,
     * and name becomes its display name. Below that, the file goes into a folder named after the
     * app at the root of external storage. That name comes from the current time, as
     * yyyyMMdd_HHmmss.png, and the name argument is not used.
     */
    fun saveImage(bitmap: Bitmap, name: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = contentResolver
            val contentValues = ContentValues().apply {
                put(
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    name
                )
                // The bitmap is compressed as PNG, as the MIME type says.
                put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/" + getString(R.string.app_name)+"/"
                )
            }
            val imageUri =
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            // A null URI or stream here throws through the not-null assertions instead of skipping
            // the save.
            val fos = resolver.openOutputStream(imageUri!!)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos!!.flush()
            fos.close()
            sendBroadcast(
                Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    imageUri
                )
            )
        } else {
            // On this path the loader is hidden on a fixed three-second delay, not when writing
            // completes.
            showLoader()
            val imagesDir =
                Environment.getExternalStorageDirectory().toString()
            val file = File("$imagesDir/${getString(R.string.app_name)}")
            file.mkdirs()
            val sdf = SimpleDateFormat("yyyyMMdd_HHmmss")
            val currentDateAndTime = sdf.format(Date())
            val fileName = "$currentDateAndTime.png"
            val outFile = File(file, fileName)
            // Two saves within the same second produce the same name, so the older file is deleted
            // and replaced.
            if (outFile.exists()) {
                outFile.delete()
            }
            val fos = FileOutputStream(outFile)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
            Handler().postDelayed({
                hideLoader()
            }, 3000L)
            // Asks the media scanner to index the new file so it appears in galleries. The
            // MediaStore branch broadcasts a scan intent instead.
            mountImage(outFile.absolutePath)
        }
    }

    /**
     * Passes a null MIME type so the scanner infers it from the file, and ignores the completion
     * callback.
     */
    private fun mountImage(filePath: String) {
        MediaScannerConnection.scanFile(
            this,
            arrayOf(filePath),
            null
        ) { _, _ -> }
    }

    /**
     * Picks the size from the ClothSizing rows whose type matches the cloth type. Tops are matched
     * on neck and all other types on waist, using a range that excludes minValue and includes
     * maxValue. For example, a waist of 30.0 fits a row from 28 to 30 but not one from 30 to 32.
     * The first match wins.
     */
    private fun setData() {
        var clothType =  sessionController.clothesModel.type
        // 3D outfits are sized against the rows whose type equals the full_filter string.
        if (is3d) clothType = getString(R.string.full_filter)
        val userWaist = sessionController.measurementModel.waist
        val userNeck = sessionController.measurementModel.neck
        if (sizeList != null && sizeList?.isNotEmpty()!!){
            for (sizing in sizeList!!) {
                val minValue = sizing.getDouble("minValue")
                val maxValue = sizing.getDouble("maxValue")
                val clothSize = sizing.getString("size")
                val type = sizing.getString("type")
                if (clothType.equals("tops",ignoreCase = true) && clothType.equals(type,ignoreCase = true) && userNeck > minValue && userNeck <= maxValue){
                    sessionController.measurementModel.clothSize = clothSize!!
                    break
                }else if (!clothType.equals("tops",ignoreCase = true) && clothType.equals(type,ignoreCase = true) && userWaist > minValue && userWaist <= maxValue){
                    sessionController.measurementModel.clothSize = clothSize!!
                    break
                }
                else {
                    // "NaN" is set only when the last row is reached without a match. A break on
                    // an earlier match skips this, and a match on the last row sets the size
                    // through the branches above.
                    val index = sizeList!!.indexOf(sizing)
                    if (index == sizeList?.lastIndex!!){
                        sessionController.measurementModel.clothSize = "NaN"
                    }
                }
            }
        }else{
            sessionController.measurementModel.clothSize = utils.getClothSize(this,userWaist,clothType)
        }
        // Shows the final values, which are either the computed estimates or the stored ones from
        // getMeasurement.
        findViewById<TextView>(R.id.sizeTV).text = sessionController.measurementModel.clothSize.toString()
        findViewById<TextView>(R.id.waistTV).text = "${sessionController.measurementModel.waist} in"
        findViewById<TextView>(R.id.armTV).text = "${sessionController.measurementModel.arm} in"
        findViewById<TextView>(R.id.chestTV).text = "${sessionController.measurementModel.chest} in"
        findViewById<TextView>(R.id.neckTV).text = "${sessionController.measurementModel.neck} in"
    }

    /**
     * Downloads every ClothSizing row. On an error or an empty result, sizeList keeps its previous
     * value. setData runs in either case, after the measurements have been settled.
     */
    private fun getClothSizes() {
        ParseQuery.getQuery<ParseObject>("ClothSizing")
            .findInBackground { objects, e ->
                hideLoader()
                if (e == null) {
                    if (objects != null && objects.isNotEmpty()){
                       sizeList = objects
                    }
                }
                setData()
        }
    }

    /**
     * Looks up a stored rule for the same feet, inch, weight and capitalised gender. If one is
     * found, its four lengths replace the estimates from init. On any error or a missing row, the
     * estimates are uploaded instead. Either way the size lookup follows.
     */
    private fun getMeasurement()
    {
        showLoader()
        val query = ParseQuery.getQuery<ParseObject>("MeasurementRule")
        query.whereEqualTo("feet",sessionController.tempMeasurement.feet)
        query.whereEqualTo("inch",sessionController.tempMeasurement.inch)
        query.whereEqualTo("weight",sessionController.tempMeasurement.weight)
        val gender = sessionController.gender
        // The gender is capitalised here and in saveMeasurements, so the stored values and the
        // query values share the same form.
        query.whereEqualTo("gender",gender.capitalize())
        query.getFirstInBackground { obj, e ->
            if (e == null && obj != null){
                isRecordExist = true
                sessionController.measurementModel.waist = obj.getDouble("waist")
                sessionController.measurementModel.arm = obj.getDouble("arm")
                sessionController.measurementModel.chest = obj.getDouble("chest")
                sessionController.measurementModel.neck = obj.getDouble("neck")
            }else{
                saveMeasurements()
            }
            getClothSizes()
        }

    }

    /**
     * Stores the current estimates under the same four keys that getMeasurement queries, so a
     * later visit with the same inputs reads them back. The save runs in the background with an
     * empty callback, and sizing does not wait for it.
     */
    private fun saveMeasurements()
    {
        val obj = ParseObject("MeasurementRule")
        obj.put("weight",sessionController.tempMeasurement.weight)
        obj.put("feet",sessionController.tempMeasurement.feet)
        obj.put("inch",sessionController.tempMeasurement.inch)
        val gender = sessionController.gender
        obj.put("gender",gender.capitalize())
        obj.put("arm",sessionController.measurementModel.arm)
        obj.put("chest",sessionController.measurementModel.chest)
        obj.put("neck",sessionController.measurementModel.neck)
        obj.put("waist",sessionController.measurementModel.waist)
        obj.saveInBackground {
        }
    }

    /**
     * Finds the 3D variants for the current outfit and gender. The first variant whose sizes list
     * contains the chosen cloth size supplies the image URLs, and then TryOn3DActivity opens. If
     * no variant matches, or the query fails, a dialog is shown instead.
     */
    private fun get3dVariants()
    {
        showLoader()
        val query = ParseQuery.getQuery<ParseObject>("Clothing3DVariant")
        // whereMatches treats the object id as a regular-expression pattern rather than an exact
        // value.
        query.whereMatches("clothId",sessionController.clothes3dModel.objectId)
        val gender = sessionController.gender
        query.whereEqualTo("gender",gender.capitalize())
        query.findInBackground { objects, e ->
            hideLoader()
            var isFind = false
            if (e == null){
                for (variant in objects){
                    val list = variant.getList<String>("sizes")
                    // A size of "NaN" from setData only matches a variant that lists that exact
                    // string.
                    if (list?.contains(sessionController.measurementModel.clothSize) == true){
                        isFind = true
                        // Each image is copied only when the variant has that file. Missing ones
                        // leave whatever value clothes3dModel already held.
                        if (variant.has("leftImage") && variant.getParseFile("leftImage") != null){
                            sessionController.clothes3dModel.leftImage = variant.getParseFile("leftImage")!!.url
                        }
                        if (variant.has("rightImage") && variant.getParseFile("rightImage") != null){
                            sessionController.clothes3dModel.rightImage = variant.getParseFile("rightImage")!!.url
                        }
                        if (variant.has("normalImage") && variant.getParseFile("normalImage") != null){
                            // A single normalImage file fills both the left and right normal
                            // views.
                            sessionController.clothes3dModel.normalRightImage = variant.getParseFile("normalImage")!!.url
                            sessionController.clothes3dModel.normalLeftImage = variant.getParseFile("normalImage")!!.url
                        }
                        if (variant.has("halfLeftImage") && variant.getParseFile("halfLeftImage") != null){
                            sessionController.clothes3dModel.halfLeftImage = variant.getParseFile("halfLeftImage")!!.url
                        }
                        if (variant.has("halfRightImage") && variant.getParseFile("halfRightImage") != null){
                            sessionController.clothes3dModel.halfRightImage = variant.getParseFile("halfRightImage")!!.url
                        }
                        if (variant.has("fullLeftImage") && variant.getParseFile("fullLeftImage") != null){
                            sessionController.clothes3dModel.fullLeftImage = variant.getParseFile("fullLeftImage")!!.url
                        }
                        if (variant.has("fullRightImage") && variant.getParseFile("fullRightImage") != null){
                            sessionController.clothes3dModel.fullRightImage = variant.getParseFile("fullRightImage")!!.url
                        }
                        startActivity(Intent(this, TryOn3DActivity::class.java))
                        break
                    }
                }
                if (!isFind){
                    Utils.getInstance()
                        .singleDialog(this,"","No results found. Please try again",false,false,"OK")
                }
            }else{
                Utils.getInstance()
                    .singleDialog(this,"","No results found. Please try again",true,false,"OK")
            }
        }
    }
}
