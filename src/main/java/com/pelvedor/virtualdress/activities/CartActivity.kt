/*
 * Shows the cart held in sessionController as one row per distinct item with a count, along with
 * the total price. The purchase button opens the first item's URL in a browser, or shows a
 * confirmation dialog if that URL is empty. When the screen resumes after the browser was opened,
 * the cart is cleared and the app returns to MainActivity.
 */
package com.pelvedor.virtualdress.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.adapters.CartAdapter
import com.pelvedor.virtualdress.base.BaseActivity
import com.pelvedor.virtualdress.models.ClothesModel
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_cart.*

class CartActivity : BaseActivity() {
    // Set by the purchase button and checked in onResume, so coming back after the purchase click
    // clears the cart.
    private var isBrowserOpened: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        init()
        setData()
    }

    private fun init() {
        Glide.with(this).asGif().load(R.drawable.topsun_bazar).into(ivProgress)
        backIV.setOnClickListener {
            onBackPressed()
        }
        purchaseBtn.setOnClickListener {
            openUrl()
            isBrowserOpened = true
        }
    }

    private fun setData() {
        cartRV.layoutManager = LinearLayoutManager(this)
        val clothesData = ArrayList<ClothesModel>()
        var amount = 0
        // Sum up the prices and merge equal items into one entry with a count
        sessionController.cartList.forEach {
            // A discounted item adds its discountPrice, otherwise its price. For example, two of
            // the same item at 10 plus one item at 25 discounted to 20 gives 40, with two rows
            // whose counts are 2 and 1.
            amount += if (it.clothesModel!!.isDiscount) it.clothesModel!!.discountPrice!!
            else it.clothesModel!!.price!!
            // Merging relies on ClothesModel equality through contains and indexOf.
            if (clothesData.contains(it.clothesModel!!)) {
                val index = clothesData.indexOf(it.clothesModel!!)
                val updateModel = clothesData[index]
                updateModel.count += 1
            } else {
                val addModel = it.clothesModel!!
                // The count is reset to 1 on first sight, so counts left on the shared model from
                // an earlier setData do not carry over.
                addModel.count = 1
                clothesData.add(addModel)
            }
        }
        val adapter = CartAdapter(this)
        val measureModel = sessionController.measurementModel
        adapter.setData(clothesData, measureModel)
        cartRV.adapter = adapter
        // The escaped dollar sign puts a literal "$" before the total, e.g. "$40".
        amountTV.text = "$$amount"
    }

    private fun showLoader() {
        loProgress.visibility = View.VISIBLE
    }

    private fun hideLoader() {
        loProgress.visibility = View.GONE
    }

    private fun openUrl() {
        // Only the first cart entry's URL is used, whatever else is in the cart.
        val clothesUrl = sessionController.cartList[0].clothesModel?.url!!
        if (clothesUrl.isNotEmpty()) {
            var url = clothesUrl
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://$url"
            val openURL = Intent(Intent.ACTION_VIEW)
            openURL.data = Uri.parse(url)
            // If no installed app can handle the URI, nothing is started.
            if (openURL.resolveActivity(packageManager) != null) {
                startActivity(openURL)
            }
        }else{
            val orderPurchaseMsg = utils.getString("orderConfirm")
            // Uses the stored "orderConfirm" text, or the built-in message when that text is null
            // or empty.
            utils.singleDialog(this, "", if
                        (orderPurchaseMsg.isNullOrEmpty()) "Demo order purchase successful. We hope you enjoyed our demo augmented shopping experience"
                else orderPurchaseMsg, false, true, "OK")
        }
    }

    override fun onResume() {
        super.onResume()
        if (isBrowserOpened) {
            sessionController.clearCart()
            startActivity(Intent(this, MainActivity::class.java))
            // finishAffinity also closes the activities beneath this one in the task, so
            // MainActivity is left as the only screen.
            finishAffinity()
        }
    }
}
