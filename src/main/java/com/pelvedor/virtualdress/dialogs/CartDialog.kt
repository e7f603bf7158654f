/*
 * Shows the user's saved body measurements and one outfit in a bottom sheet that opens fully
 * expanded. All values come from SessionController: measurementModel, plus either clothes3dModel
 * or clothesModel depending on is3d. In add-to-cart mode the action button is relabelled, checked
 * against the cart by objectId, and reports taps through UpdateCart. Otherwise a heading is shown
 * and tapping the button does nothing.
 */
package com.pelvedor.virtualdress.dialogs

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.controllers.SessionController
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * is3d chooses which session outfit is displayed. isAddToCart switches the button between cart
 * mode and a plain display.
 */
class CartDialog(
    private val mContext: Context,
    private val is3d: Boolean,
    private val isAddToCart: Boolean,
    private val updateCart: UpdateCart
) :
    BottomSheetDialogFragment() {

    private lateinit var mView: View
    private var sessionController: SessionController = SessionController.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mView = inflater.inflate(R.layout.layout_measurement, container, false)
        init()
        return mView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The show listener runs once the sheet's views exist, which is when design_bottom_sheet
        // can be found. Setting peekHeight to the full screen height in pixels and the state to
        // STATE_EXPANDED opens the sheet at full height instead of partly peeked.
        bottomSheetDialog.setOnShowListener { dialog ->
            val d = dialog as BottomSheetDialog
            val bottomSheetInternal =
                d.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            BottomSheetBehavior.from<FrameLayout>(bottomSheetInternal!!).apply {
                peekHeight = Resources.getSystem().displayMetrics.heightPixels
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        return bottomSheetDialog
    }

    private fun init() {
        val measurementModel = sessionController.measurementModel

        // Measurements are shown as stored with an inch suffix, so a waist of 32 becomes "32 in".
        // clothSize gets no unit.
        mView.findViewById<TextView>(R.id.waistTV).text = "${measurementModel.waist} in"
        mView.findViewById<TextView>(R.id.armTV).text = "${measurementModel.arm} in"
        mView.findViewById<TextView>(R.id.chestTV).text = "${measurementModel.chest} in"
        mView.findViewById<TextView>(R.id.neckTV).text = "${measurementModel.neck} in"
        mView.findViewById<TextView>(R.id.sizeTV).text = "${measurementModel.clothSize}"

        if (is3d) {
            // The 3D outfit shows only an image and a title, and the description view is hidden.
            val clothesModel = sessionController.clothes3dModel
            Glide.with(this).load(clothesModel.image).into(mView.findViewById<ImageView>(R.id.outfitIV))

            mView.findViewById<TextView>(R.id.outfitTypeTV).text = clothesModel.title
            mView.findViewById<TextView>(R.id.outfitDescTV).visibility = View.GONE
        } else {
            // The 2D outfit fills both the title and the description.
            val clothesModel = sessionController.clothesModel
            Glide.with(this).load(clothesModel.image).into(mView.findViewById<ImageView>(R.id.outfitIV))

            mView.findViewById<TextView>(R.id.outfitTypeTV).text = clothesModel.title
            mView.findViewById<TextView>(R.id.outfitDescTV).text = clothesModel.description
        }

        // In cart mode the button is relabelled and adds the outfit.
        if (isAddToCart) {
            mView.findViewById<AppCompatButton>(R.id.tryBtn).setText("Add to Cart")

            // This scans the cart for an item whose clothesModel objectId equals the session
            // clothesModel's. The first match changes the label and stops the loop. A cart item
            // with a null clothesModel yields null and matches only if the session objectId is
            // null too.
            for (cartItem in sessionController.cartList) {
                if (cartItem.clothesModel?.objectId == sessionController.clothesModel.objectId) {
                    mView.findViewById<AppCompatButton>(R.id.tryBtn).setText("Already added to Cart")
                    break
                }
            }
        } else {
            // Outside cart mode the heading is shown in place of the cart label.
            mView.findViewById<TextView>(R.id.headingTV).visibility = View.VISIBLE
        }

        mView.findViewById<AppCompatButton>(R.id.tryBtn).isClickable = false
        // The label does not change what a tap does: in cart mode every tap calls onAdd(true), and
        // in display mode the handler does nothing.
        mView.findViewById<AppCompatButton>(R.id.tryBtn).setOnClickListener {
            if (isAddToCart) {
                updateCart.onAdd(true)
            }
        }
    }

    /**
     * The host implements this callback, and the dialog only ever passes true.
     */
    interface UpdateCart {
        fun onAdd(add: Boolean)
    }
}
