/*
 * Lets the user pick one of two try-on modes for the store chosen in MainActivity. Each mode
 * button shows the loader, clears the cart and waits 2000 ms. The first button queries the user's
 * linked "UsersClothing" entries, saves them to sessionController.clothesList and opens
 * StoreListingActivity. The second queries all "Clothing3D" rows, saves them to
 * sessionController.clothes3dList and opens StoreListing3dActivity with is3d set. Both depend on
 * sessionController.storeModel already being set. Back always rebuilds MainActivity rather than
 * returning to an existing one.
 */
package com.pelvedor.virtualdress.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.base.BaseActivity
import com.pelvedor.virtualdress.models.AppImageModel
import com.pelvedor.virtualdress.models.Clothes3dModel
import com.pelvedor.virtualdress.models.ClothesModel
import com.pelvedor.virtualdress.preferences.MyPreferences
import com.bumptech.glide.Glide
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.android.synthetic.main.activity_options.*

class OptionsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_options)

        // init runs first; setDialog only posts its dialog, which appears 250 ms later.
        init()

        setDialog()
    }

    private fun init() {
        Glide.with(this@OptionsActivity).asGif().load(R.drawable.topsun_bazar).into(ivProgress)

        Glide.with(this@OptionsActivity)
            .load(sessionController.storeModel.image)
            .into(brandIV)

        // The background comes from the image stored under "augmentationBg", with base_bg shown
        // while Glide loads it.
        Glide.with(this@OptionsActivity)
            .load(sessionController.getImage("augmentationBg"))
            .placeholder(R.drawable.base_bg).into(mainBaseBG)

        backIV.setOnClickListener {
            onBackPressed()
        }

        firstAugBtn.setOnClickListener {
            showLoader()
            // The cart is emptied before either mode fetches data, so items picked on an earlier
            // visit do not carry over. Each tap schedules its own delayed query.
            sessionController.clearCart()
            Handler().postDelayed({
                getClothes()
            }, 2000)
        }

        secondAugBtn.setOnClickListener {
            showLoader()
            sessionController.clearCart()
            Handler().postDelayed({
                get3dClothes()
            }, 2000)
        }

        cartIV.setOnClickListener {
            // The cart icon only shows the same welcome dialog that onCreate posts.
            setDialog()
        }
    }

    // Reads every "AppImage" row and keeps as sessionController.backgroundImage the one whose
    // componentName equals "augmentationBg", ignoring case. If several rows match, the last one
    // wins. The query error is not checked, so a failure simply reloads the current background.
    private fun getBGImage() {
        showLoader()
        val query = ParseQuery.getQuery<ParseObject>("AppImage")
        query.findInBackground(object : FindCallback<ParseObject> {
            override fun done(objects: MutableList<ParseObject>?, e: ParseException?) {

                if (objects != null) {
                    objects.forEach {
                        val model = AppImageModel()
                        model.objectId = it.objectId
                        if (it.has("componentName")) model.componentName = it.getString("componentName")!!
                        if (it.has("image") && it.getParseFile("image") != null)
                            model.image = (it.getParseFile("image")!!).url


                        if (model.componentName.equals("augmentationBg", true))
                            sessionController.backgroundImage = model
                    }
                }

                // Glide loads whatever backgroundImage holds, even when no row matched.
                Glide.with(this@OptionsActivity)
                    .load(sessionController.backgroundImage.image)
                    .placeholder(R.drawable.base_bg).into(mainBaseBG)

                hideLoader()
            }

        })
    }

    fun showLoader() {
        loProgress.visibility = View.VISIBLE
    }

    private fun hideLoader() {
        loProgress.visibility = View.GONE
    }

    fun getClothes() {
        val clothesList = arrayListOf<ClothesModel>()

        // The inner "Clothing" query has no constraints, so whereMatchesQuery only keeps rows
        // whose clothId points to a Clothing object. include() makes that pointed-to object come
        // back filled in, and whereMatches applies a regular-expression match to "userId" using
        // the saved preference.
        val clothQuery = ParseQuery.getQuery<ParseObject>("UsersClothing")
        val innerQuery = ParseQuery.getQuery<ParseObject>("Clothing")
        clothQuery.include("clothId")
        clothQuery.whereMatchesQuery("clothId", innerQuery)
        clothQuery.whereMatches("userId", MyPreferences(this).getStringPrefrence("userId", ""))

        // The query runs in the background and its callback continues on the main thread.
        clothQuery.findInBackground { favouriteObject, _ ->
            // With no results, or when the query fails, only the loader is hidden and the user stays
            // here; nothing says the list was empty.
            if (favouriteObject.isNullOrEmpty()) {
                hideLoader()
            } else {
                for (item in favouriteObject) {
                    // The include above makes this pointer carry its fields, so they can be read
                    // without a separate fetch.
                    val favouriteCloth = item.getParseObject("clothId")!!

                    favouriteCloth.apply {
                        val model = ClothesModel()
                        model.objectId = objectId
                        if (has("gender")) model.gender = getString("gender")!!
                        if (has("url")) model.url = getString("url")!!
                        // Both prices are read as whole integers. The model's defaults remain for
                        // any key that is absent.
                        if (has("discountPrice")) model.discountPrice = getInt("discountPrice")
                        if (has("price")) model.price = getInt("price")
                        if (has("isDiscount")) model.isDiscount = getBoolean("isDiscount")


                        if (has("title")) model.title = getString("title")!!
                        if (has("type")) model.type = getString("type")!!
                        if (has("image") && getParseFile("image") != null)
                            model.image = (getParseFile("image")!!).url
                        if (has("description")) model.description = getString("description")!!
                        clothesList.add(model)
                    }
                }

                hideLoader()
                // The list is stored before the start because the next screen is given nothing
                // through the Intent. This activity is not finished, so back returns here.
                sessionController.clothesList = clothesList

                startActivity(Intent(this@OptionsActivity, StoreListingActivity::class.java))
            }
        }
    }

    fun get3dClothes() {
        val clothesList = arrayListOf<Clothes3dModel>()
        // No constraints are set, so every Clothing3D row is fetched.
        val query = ParseQuery.getQuery<ParseObject>("Clothing3D")

        query.findInBackground(object : FindCallback<ParseObject> {
            override fun done(objects: MutableList<ParseObject>?, e: ParseException?) {

                // A failed query says so and stays here instead of opening an empty store.
                if (e != null) {
                    hideLoader()
                    utils.singleDialog(this@OptionsActivity, "", "No results found. Please try again", false, false, "OK")
                    return
                }
                // A null result without an error still opens the 3D store, just with an empty
                // list.
                if (objects != null) {
                    objects.forEach {
                        val model = Clothes3dModel()
                        model.objectId = it.objectId
                        if (it.has("title")) model.title = it.getString("title")!!
                        if (it.has("url")) model.url = it.getString("url")!!

                        if (it.has("image") && it.getParseFile("image") != null)
                            model.image = (it.getParseFile("image")!!).url

                        if (it.has("leftImage") && it.getParseFile("leftImage") != null)
                            model.leftImage = (it.getParseFile("leftImage")!!).url

                        if (it.has("rightImage") && it.getParseFile("rightImage") != null)
                            model.rightImage = (it.getParseFile("rightImage")!!).url

                        // Every 3D item gets the fixed price 50; no price is read from the row.
                        model.price = 50
                        clothesList.add(model)
                    }
                }

                hideLoader()
                sessionController.clothes3dList = clothesList

                startActivity(
                    Intent(
                        this@OptionsActivity,
                        StoreListing3dActivity::class.java
                    ).putExtra("is3d", true)
                )
            }

        })
    }

    // MainActivity finished itself when this screen opened, so a new instance is started. This
    // reruns its disclaimer, its 2000 ms delay and its store query.
    override fun onBackPressed() {
        startActivity(Intent(this@OptionsActivity, MainActivity::class.java))
        finish()
    }

    @SuppressLint("CheckResult")
    private fun setDialog() {
        // The "cartBtnText" entry is used as the welcome message, with the built-in text as the
        // fallback when it is null or empty.
        var desc = utils.getString("cartBtnText")
        if (desc.isNullOrEmpty())
            desc =
                "Welcome to Virtual Try-On demo for Augmented Shopping Experience, Please select your augmentation type from below"

        Handler().postDelayed({
            utils.singleDialog(
                this@OptionsActivity,
                "",
                desc,
                false, false,
                "OK"
            )
        }, 250)
    }
}
