/*
 * Shows one garment taken from the session's clothesModel and collects the shopper's height,
 * weight and gender in a bottom sheet before opening MeasurementActivity. onCreate runs init,
 * which fills the views and makes the measure button show bottomSheet, and then setupSheet, which
 * builds that sheet. The sheet's button calls gotoMeasurement. It reads either the US inputs (feet
 * and inch spinners, pounds) or the metric inputs (cm, kg) and writes feet, inch and pounds into
 * sessionController.tempMeasurement. It then validates the values and, on success, stores metric
 * height, weight and gender in sessionController.
 */
package com.pelvedor.virtualdress.activities

import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.base.BaseActivity
import com.pelvedor.virtualdress.models.ClothesModel
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.floor

class DressDetailsActivity : BaseActivity() {
    private var clothesModel = ClothesModel()
    /**
     * Null until setupSheet runs; the button handler uses ?. so a tap before then does nothing.
     */
    private var bottomSheet: BottomSheetDialog?= null
    override   fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dress_details)
        init()
        setupSheet()

    }

    private fun init() {
        Glide.with(this)
            .asGif()
            .load(R.drawable.topsun_bazar)
            .into(findViewById<ImageView>(R.id.ivProgress))
        // Replaces the default model with the one held in the session; every view below is filled
        // from it.
        clothesModel=sessionController.clothesModel
        findViewById<ImageView>(R.id.backIV).setOnClickListener {
           onBackPressed()
        }
        findViewById<AppCompatButton>(R.id.measureBtn).setOnClickListener {
            bottomSheet?.show()
        }
        findViewById<ImageView>(R.id.arIV).setOnClickListener {
            showDialog()
        }
        findViewById<TextView>(R.id.outfitTitleTV).text=clothesModel.title
        findViewById<TextView>(R.id.titleTV).text=clothesModel.title
        findViewById<TextView>(R.id.descriptionTV).text=clothesModel.description
        findViewById<TextView>(R.id.priceTV).text="$"+ clothesModel.price
        // When isDiscount is set, the price text written just above is overwritten with
        // discountPrice.
        if (clothesModel.isDiscount){
            findViewById<TextView>(R.id.priceTV).text="$"+ clothesModel.discountPrice
        }
        Glide
            .with(this)
            .load(clothesModel.image)
            .into(findViewById<ImageView>(R.id.outfitIV))

        // Lets the description TextView scroll its own text.
        findViewById<TextView>(R.id.descriptionTV).movementMethod = ScrollingMovementMethod()

    }
    /**
     * Both branches leave height as a cm string and weight as a kg string, so the checks and the
     * final toInt calls below treat both unit systems alike.
     */
    private fun gotoMeasurement(sheetView: View) {
        var height = ""
        var weight = ""
        val isUs = sheetView.findViewById<AppCompatRadioButton>(R.id.rbUs).isChecked

        if (isUs) {

            var feet = sheetView.findViewById<Spinner>(R.id.spFeet).selectedItem.toString()
            // Drops the last character of the spinner item so that toInt parses only the number.
            feet = feet.substring(0, feet.length - 1)
            var inches = sheetView.findViewById<Spinner>(R.id.spInch).selectedItem.toString()
            inches = inches.substring(0, inches.length - 1)

            sessionController.tempMeasurement.feet = feet.toInt()
            sessionController.tempMeasurement.inch = inches.toInt()

            // Example: 5 feet 7 inches is 67 in × 2.54 = 170.18, and floor gives "170.0".
            height = floor(((12 * feet.toInt()) + inches.toInt()) * 2.54).toString()

            weight = sheetView.findViewById<TextInputEditText>(R.id.etWeightLbs).text.toString().trim()
            if (weight.isEmpty()) {
                weight = "0"
            }

            val poundWeight = weight
            // Pounds become kg, so 150 lbs gives 68.04. The pounds as entered stay in
            // tempMeasurement.weight for the 88 lbs check.
            weight = (weight.toDouble() * 0.453592).toString()
            sessionController.tempMeasurement.weight = poundWeight.toDouble()
        }
        else {
            height = sheetView.findViewById<TextInputEditText>(R.id.etHeight).text.toString().trim()
            weight = sheetView.findViewById<TextInputEditText>(R.id.etWeight).text.toString().trim()
            // In metric mode tempMeasurement is updated only when both fields are filled;
            // otherwise the empty-field checks below report the problem.
            if (height.isNotEmpty() && weight.isNotEmpty()) {
                // Example: 170 cm × 0.393701 = 66.93, truncated to 66 in, which gives 5 feet 6
                // inches.
                val cmToInch = (height.toDouble() * 0.393701).toInt()
                val feet = cmToInch / 12
                val inch = cmToInch % 12
                sessionController.tempMeasurement.feet = feet
                sessionController.tempMeasurement.inch = inch
                sessionController.tempMeasurement.weight = convertToPound(weight.toDouble())
            }
        }
        var genderValue: String
        val isMale = sheetView.findViewById<AppCompatRadioButton>(R.id.rbMale).isChecked
        genderValue = if (isMale) "male" else "female"
        when {
            height.isEmpty() -> Toast.makeText(
                this,
                "Please enter your height in cm",
                Toast.LENGTH_SHORT
            ).show()
            !isUs && height.toDouble().toInt() < 140 -> Toast.makeText(
                this,
                "Height should not be less than 140 cm",
                Toast.LENGTH_SHORT
            ).show()
            // 4' 7" is 139.7 cm, which the conversion above rounds down to 139.
            isUs && height.toDouble().toInt() < 139 -> Toast.makeText(
                this,
                "Height should not be less than 4' 7\"",
                Toast.LENGTH_SHORT
            ).show()
            !isUs && weight.isEmpty() -> Toast.makeText(
                this,
                "Please enter your weight in kg",
                Toast.LENGTH_SHORT
            ).show()
            isUs && (weight.isEmpty() || weight.toDouble() == 0.0) -> Toast.makeText(
                this,
                "Please enter your weight in lbs",
                Toast.LENGTH_SHORT
            ).show()
            !isUs && weight.toDouble().toInt() < 40 -> Toast.makeText(
                this,
                "Weight should not be less than 40 kg",
                Toast.LENGTH_SHORT
            ).show()
            // Compared in the pounds entered, so 88 lbs itself (39.9 kg) passes.
            isUs && sessionController.tempMeasurement.weight < 88 -> Toast.makeText(
                this,
                "Weight should not be less than 88 lbs",
                Toast.LENGTH_SHORT
            ).show()
            else -> {
                bottomSheet?.dismiss()
                // Both values are truncated to whole units: 68.04 kg is stored as 68.
                sessionController.enteredWeight = weight.toDouble().toInt()
                sessionController.enteredHeight = height.toDouble().toInt()
                sessionController.gender = genderValue
                startActivity(
                    Intent(
                        this,
                        MeasurementActivity::class.java
                    )
                )
            }
        }

    }
    /**
     * Converts kg to pounds rounded to one decimal with half-even rounding: 70 kg gives 154.3234,
     * which becomes 154.3.
     */
    private fun convertToPound(value: Double): Double {
        return BigDecimal(value * 2.20462)
            .setScale(1, RoundingMode.HALF_EVEN)
            .toDouble()
    }
    private fun setupSheet() {
        bottomSheet = BottomSheetDialog(this)
        // The view is inflated with no parent; setContentView below attaches it to the dialog.
        val sheetView = LayoutInflater.from(this).inflate(
            R.layout.bottom_sheet_measurement,
            null,
            false
        )


        bottomSheet?.setContentView(sheetView)
        bottomSheet?.setCancelable(true)

        // The sheet view is captured so gotoMeasurement reads the current values of its inputs on
        // each tap.
        sheetView.findViewById<AppCompatButton>(R.id.btnMeasureMe)
            .setOnClickListener {
                gotoMeasurement(sheetView)
            }

        // Checking rbUs shows the feet/inch row and the pounds field and hides the cm and kg
        // fields; when rbUs becomes unchecked, the metric fields return.
        sheetView.findViewById<AppCompatRadioButton>(R.id.rbUs)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    sheetView.findViewById<TextInputLayout>(R.id.inputWeight).visibility =
                        View.GONE
                    sheetView.findViewById<TextInputLayout>(R.id.inputHeight).visibility =
                        View.GONE
                    sheetView.findViewById<LinearLayout>(R.id.loHeight).visibility = View.VISIBLE
                    sheetView.findViewById<TextView>(R.id.lblHeight).visibility = View.VISIBLE
                    sheetView.findViewById<TextInputLayout>(R.id.inputLbs).visibility =
                        View.VISIBLE
                } else {
                    sheetView.findViewById<TextInputLayout>(R.id.inputWeight).visibility =
                        View.VISIBLE
                    sheetView.findViewById<TextInputLayout>(R.id.inputHeight).visibility =
                        View.VISIBLE
                    sheetView.findViewById<LinearLayout>(R.id.loHeight).visibility = View.GONE
                    sheetView.findViewById<TextView>(R.id.lblHeight).visibility = View.GONE
                    sheetView.findViewById<TextInputLayout>(R.id.inputLbs).visibility = View.GONE
                }

            }

    }
    /**
     * Uses the texts stored under these utils keys, falling back to built-in English when either
     * is null or empty.
     */
    private fun showDialog() {
        var messages=utils.getString("dynamicArgumentationErr")
        var okText=utils.getString("argumentOkBtn")
        var message= if (messages.isNullOrEmpty()){
              "Dynamic Realtime Augmentation Coming Soon."
        }else{
            messages
        }
        var okBtn= if (okText.isNullOrEmpty()){
            "Ok, I'll wait"
        }else{
            okText
        }
        utils.singleDialog(this, "", message, false, false, okBtn)


    }
}
