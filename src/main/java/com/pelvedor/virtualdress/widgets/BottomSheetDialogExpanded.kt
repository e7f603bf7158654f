/*
 * Expands the bottom sheet dialog fully, both when its content is set and again each time the
 * dialog starts.
 */
package com.pelvedor.virtualdress.widgets

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.pelvedor.virtualdress.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * BottomSheetDialog that always opens in the expanded state
 */
class BottomSheetDialogExpanded(context: Context) : BottomSheetDialog(context) {
    /**
     * get Behaviour of BottomSheetDialog
     */
    private lateinit var mBehavior: BottomSheetBehavior<FrameLayout>
    override fun setContentView(view: View) {
        super.setContentView(view)
        val bottomSheet =
            window?.decorView?.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
        mBehavior = BottomSheetBehavior.from(bottomSheet)
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
    }

    override fun onStart() {
        super.onStart()
        // mBehavior is set only by this setContentView(View) overload; starting the dialog without
        // calling it throws.
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
    }
}
