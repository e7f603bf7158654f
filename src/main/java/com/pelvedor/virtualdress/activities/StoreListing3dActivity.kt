/*
 * Shows the stored 3D clothing list in a two-column grid and, when an item is tapped, stores it in
 * the session and opens one shared bottom sheet for height, weight and gender in US or metric
 * units. gotoMeasurement validates that input, writes it to the session and opens
 * MeasurementActivity with "is3d" set. onCreate also posts a disclaimer dialog shortly after
 * start. saveFileInCache copies asset images into the cache, and getMeasurement posts them with
 * the session's height, weight and gender, turns the returned millimetre lengths into inches and
 * opens the same screen.
 */
package com.pelvedor.virtualdress.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.recyclerview.widget.GridLayoutManager

import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.adapters.Clothes3dAdapter
import com.pelvedor.virtualdress.base.BaseActivity
import com.pelvedor.virtualdress.models.Clothes3dModel
import com.pelvedor.virtualdress.models.MeasurementModel
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import kotlinx.android.synthetic.main.activity_store_listing3d.*
import kotlinx.android.synthetic.main.bottom_sheet_measurement.view.*

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.floor

class StoreListing3dActivity : BaseActivity() {
    /**
     * Null until setupSheet runs in init, so every show or dismiss goes through a safe call.
     */
    private var bottomSheet: BottomSheetDialog?=null
    /**
     * frontFile and sideFile are assigned only by saveFileInCache; getMeasurement checks that both
     * are initialized before reading them.
     */
    private lateinit var frontFile: File
    private lateinit var sideFile: File
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_listing3d)
        init()
        setDialog()
    }

    /**
     * The store model must already be in the session; the !! throws if it is missing.
     */
    private fun init(){
        Glide.with(this).asGif().load(R.drawable.topsun_bazar).into(ivProgress)
        backIV.setOnClickListener { onBackPressed() }
        Glide.with(this).load(sessionController.getStoreModel()!!.image).into(brandIV)
        setData()
        setupSheet()
    }
    private fun setData(){
        val clothesList = sessionController.getClothes3dList()
        clothesRV.layoutManager = GridLayoutManager(this,2)
        val adapter= Clothes3dAdapter(this,object : Clothes3dAdapter.OnItemClick{
            override fun onClick(clothesModel: Clothes3dModel) {
                // The chosen item is stored before the shared sheet opens, so later screens read
                // it from the session rather than from the sheet.
                sessionController.setClothes3dModel(clothesModel)
                bottomSheet?.show()
            }

        })
        clothesRV.adapter = adapter
        adapter.setData(clothesList)
    }
    /**
     * Fields are read from the inflated sheet view. In US mode the feet, inches and pounds go into
     * the temporary measurement, and the cm and kg values are derived from them. In metric mode
     * the cm and kg are kept and feet, inches and pounds are derived. The checks run in a fixed
     * order, and only the first failing one shows a toast.
     */
    private fun gotoMeasurement(view: View){
        var weight=""
        var height=""
        if (view.findViewById<AppCompatRadioButton>(R.id.rbUs).isChecked) {
            var foot=view.findViewById<Spinner>(R.id.spFeet).selectedItem.toString()
            // Drops the last character of the spinner text, so "5'" becomes "5"; any other
            // non-digit left behind makes toInt throw.
            foot= foot.substring(0,foot.length-1)
            var inch=view.findViewById<Spinner>(R.id.spInch).selectedItem.toString()
            inch= inch.substring(0,inch.length-1)
            sessionController.getTempMeasurement()!!.feet=foot.toInt()
            sessionController.getTempMeasurement()!!.inch=inch.toInt()

            // Example: 5 ft 7 in is 67 in, times 2.54 gives 170.18, and floor turns that into
            // "170.0".
            height=floor(((foot.toInt() *12)+inch.toInt())*2.54).toString()
            weight = view.findViewById<TextInputEditText>(R.id.etWeightLbs).text.toString().trim()
            if (weight.isEmpty()){
                weight="0"
            }
            sessionController.getTempMeasurement()!!.weight=weight.toDouble()
            // weight is now kilograms as text, e.g. 150 lbs gives about 68.04.
            weight = ((weight.toDouble()) *0.453592).toString()
        }else{
            height = view.findViewById<TextInputEditText>(R.id.etHeight).text.toString().trim()
            weight = view.findViewById<TextInputEditText>(R.id.etWeight).text.toString().trim()

            if (height.isNotEmpty() && weight.isNotEmpty()){
                val inch=height.toDouble() *0.393701
                sessionController.getTempMeasurement()!!.feet=inch.toInt() /12
                sessionController.getTempMeasurement()!!.inch=inch.toInt() %12
                sessionController.getTempMeasurement()!!.weight=convertToPound(weight.toDouble())
            }
        }
        val gender = if (view.findViewById<AppCompatRadioButton>(R.id.rbMale).isChecked){"male"}else{"female"}
        // In US mode height is always filled in, so this branch can only fire in metric mode.
        if (height.isEmpty()){
            Toast.makeText(this,"Please enter your height in cm", Toast.LENGTH_SHORT).show()
        }
        else if(!view.findViewById<AppCompatRadioButton>(R.id.rbUs).isChecked && height.toDouble().toInt()<140){
            Toast.makeText(this,"Height should not be less than 140 cm", Toast.LENGTH_SHORT).show()
        }
        // 4' 7" is 139.7 cm, which the conversion above rounds down to 139.
        else if(view.findViewById<AppCompatRadioButton>(R.id.rbUs).isChecked && height.toDouble().toInt()<139){
            Toast.makeText(this,"Height should not be less than 4' 7\"", Toast.LENGTH_SHORT).show()
        }
        else if (!view.findViewById<AppCompatRadioButton>(R.id.rbUs).isChecked && weight.isEmpty()){
            Toast.makeText(this,"Please enter your weight in kg", Toast.LENGTH_SHORT).show()
        }
        else if (view.findViewById<AppCompatRadioButton>(R.id.rbUs).isChecked && (weight.isEmpty() || weight.toDouble()==0.0)){
            Toast.makeText(this,"Please enter your weight in lbs", Toast.LENGTH_SHORT).show()
        }
        else if(!view.findViewById<AppCompatRadioButton>(R.id.rbUs).isChecked && weight.toDouble().toInt() <40){
            Toast.makeText(this,"Weight should not be less than 40 kg", Toast.LENGTH_SHORT).show()
        }
        // Compared in the pounds entered, so 88 lbs itself (39.9 kg) passes.
        else if(view.findViewById<AppCompatRadioButton>(R.id.rbUs).isChecked && sessionController.getTempMeasurement()!!.weight <88){
            Toast.makeText(this,"Weight should not be less than 88 lbs", Toast.LENGTH_SHORT).show()
        }
        else {
            bottomSheet?.dismiss()
                // Both values are truncated to whole kg and cm, e.g. 68.04 kg is stored as 68.
                sessionController.setEnteredWeight(((weight.toDouble()).toInt()))
            sessionController.setEnteredHeight(((height.toDouble()).toInt()))
            sessionController.setGender(gender)
            val intent = Intent(this, MeasurementActivity::class.java).putExtra("is3d",true)
            startActivity(intent)
        }
    }
    /**
     * BigDecimal is built from the exact binary value of the product and rounded half-even to one
     * decimal, e.g. 70 kg gives 154.3234 and then 154.3.
     */
    private fun convertToPound(value: Double): Double {
        val bigDecimal = BigDecimal(value *2.20462)
        return bigDecimal.setScale(1, RoundingMode.HALF_EVEN).toDouble()
    }


    /**
     * The sheet is inflated once and reused for every item tap, so field values and the unit
     * choice carry over between openings.
     */
    private fun setupSheet(){
        bottomSheet = BottomSheetDialog(this)
        val sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_measurement,null,false)
        bottomSheet?.setContentView(sheetView)
        sheetView.name.visibility=View.GONE

        bottomSheet?.setCancelable(true)
        sheetView.btnMeasureMe.setOnClickListener {
            gotoMeasurement(sheetView)
        }

        // Runs only when rbUs changes, so the visibility before the first toggle comes from the
        // layout. Checked shows the feet/inch spinners and pounds field; unchecked shows the cm
        // and kg fields.
        sheetView.rbUs.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                sheetView.inputWeight.visibility=View.GONE
                sheetView.inputHeight.visibility=View.GONE
                sheetView.loHeight.visibility=View.VISIBLE
                sheetView.lblHeight.visibility=View.VISIBLE
                sheetView.inputLbs.visibility=View.VISIBLE
            }else{
                sheetView.inputWeight.visibility=View.VISIBLE
                sheetView.inputHeight.visibility=View.VISIBLE
                sheetView.loHeight.visibility=View.GONE
                sheetView.lblHeight.visibility=View.GONE
                sheetView.inputLbs.visibility=View.GONE
            }
        }
    }

    /**
     * Sets the dialog-shown flag in the session, then falls back to fixed text when either string
     * is null or empty.
     */
    private fun setDialog(){
        sessionController.setIs2dDialogShown(true)
        var disclaimer: String? = utils.getString("3dBtnDisclaimer")
        var btnText: String? = utils.getString("3dBtnDisclaimerBtn")
        if(disclaimer.isNullOrEmpty()){disclaimer="This is beta version so we have hard coded images to test."}
        if(btnText.isNullOrEmpty()){btnText="OK"}
        // The Handler is created on the thread running onCreate, so the dialog is shown on that
        // looper 250 ms later.
        Handler().postDelayed(Runnable {
            utils.singleDialog(
                this,
                "",
                disclaimer!!, false, false, btnText!!
            )
        },250)
    }

    private fun showLoader(){
        loProgress.visibility= View.VISIBLE
    }
    private fun hideLoader(){
        loProgress.visibility= View.GONE
    }

    /**
     * Copies the named asset into cacheDir under the same name in 4 KB chunks. "fronts.jpg" is
     * assigned to frontFile and any other name to sideFile. An IOException inside the try is
     * printed, and that field stays unset.
     */
    private fun saveFileInCache(fileName:String){
        val inputStream: InputStream? = assets?.open(fileName)
        var file: File
        try {
            file=File(cacheDir,fileName)

            val outputStream = FileOutputStream(file)
            val buffer = ByteArray(4 * 1024)

            do {
                val size = inputStream?.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                if (size != -1) {
                    outputStream.write(buffer, 0, size!!)
                } else
                    break
            } while (true)
            outputStream.flush()
            outputStream.close()

            if (fileName=="fronts.jpg") {
                frontFile = file
            }else{
                sideFile=file
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            inputStream?.close()
        }
    }
    /**
     * Does nothing unless both images have been cached. The multipart body carries the app name,
     * the whole-number height and weight from the session, and the gender as "true" or "false".
     */
    fun getMeasurement() {
        // Both images must have been cached before uploading
        if (::frontFile.isInitialized && ::sideFile.isInitialized) {
            val isMale= sessionController.getGender().equals("male")

            Ion.with(this)
                .load("https://203.0.113.10/get-body-measure")
                .setMultipartParameter("uniqueName", getString(R.string.app_name))
                .setMultipartParameter("height", sessionController.getEnteredHeight().toString())
                .setMultipartParameter("weight", sessionController.getEnteredWeight().toString())
                .setMultipartParameter("isMale", isMale.toString())
                .setMultipartFile("frontFile", frontFile)
                .setMultipartFile("sideFile", sideFile)
                .asJsonObject()
                .setCallback(object : FutureCallback<JsonObject?> {
                    override fun onCompleted(e: Exception?, result: JsonObject?) {
                        // The loader is hidden on every completion, whether it succeeded or
                        // failed.
                        hideLoader()
                        Log.e("result", result.toString())
                        // Success needs no exception, a non-null result and a "data" key; any
                        // other outcome goes to the else branch below.
                        if (e == null && result != null && result.has("data")) {
                            if (result.has("data")) {
                                val jsonObject = result.getAsJsonObject("data")
                                if (jsonObject != null) {
                                    // Each of the four lengths defaults to 0.0 when its key is
                                    // absent, so a missing waist gives a 0.0 size input.
                                    val waist =
                                        if (jsonObject.has("Waist_Round_Length")) {
                                            jsonObject.get("Waist_Round_Length").asDouble
                                        } else {
                                            0.0
                                        }
                                    val arm =
                                        if (jsonObject.has("Arm_Round_Length")) {
                                            jsonObject.get("Arm_Round_Length").asDouble
                                        } else {
                                            0.0
                                        }
                                    val chest = if (jsonObject.has("Chest_Round_Length")) {
                                        jsonObject.get("Chest_Round_Length").asDouble
                                    } else {
                                        0.0
                                    }
                                    val neck = if (jsonObject.has("Neck_Round_Length")) {
                                        jsonObject.get("Neck_Round_Length").asDouble
                                    } else {
                                        0.0
                                    }

                                    // The cloth size is picked from the waist in inches together
                                    // with the full_filter string.
                                    sessionController.setMeasurementModel(
                                        MeasurementModel(
                                            mmToInch(waist),
                                            mmToInch(arm),
                                            mmToInch(chest),
                                            mmToInch(neck),
                                            utils.getClothSize(
                                                this@StoreListing3dActivity,
                                                mmToInch(waist),
                                                getString(R.string.full_filter)
                                            )
                                        )
                                    )

                                    startActivity(
                                        Intent(
                                            applicationContext,
                                            MeasurementActivity::class.java
                                        ).putExtra("is3d",true))
                                }
                            }
                        } else {
                            // On failure the sheet reopens. If the response has "Messages", its
                            // JSON text, including quotes for a string value, is shown in an error
                            // dialog.
                            if (result?.asJsonObject?.get("Messages") != null) {
                                bottomSheet?.show()
                                    utils.singleDialog(
                                        this@StoreListing3dActivity,
                                        "Error",
                                        result?.asJsonObject?.get("Messages").toString(),
                                        false,
                                        false,
                                        "Ok"
                                    )
                            }else{
                                bottomSheet?.show()
                            }
                        }
                    }
                })
        }
    }
    /**
     * Goes through the decimal string of the product and rounds up, away from zero, to two places.
     * For example, 800 mm gives 31.49608 and then 31.5.
     */
    private fun mmToInch(mm:Double):Double{
        val value=mm*0.0393701
        val bigDecimal = BigDecimal(value.toString())
        return bigDecimal.setScale(2, RoundingMode.UP).toDouble()
    }

}
