/*
 * Shows a disclaimer dialog and a GIF loader, waits 2000 ms, then fetches every "Store" row from
 * Parse in the background and lists the active ones in rvStores. Each row becomes a StoreModel.
 * Tapping a store puts it in sessionController.storeModel, which OptionsActivity reads for its
 * brand image, then opens OptionsActivity and finishes this activity. Coming back therefore builds
 * a fresh MainActivity, which repeats the dialog, the delay and the query.
 */
package com.pelvedor.virtualdress.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.adapters.StoreAdapter
import com.pelvedor.virtualdress.base.BaseActivity
import com.pelvedor.virtualdress.models.StoreModel
import com.bumptech.glide.Glide
import com.parse.FindCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The dialog is requested before init, so it opens over the loader while the delayed store
        // query is still pending.
        setDialog()
        init()

    }

    private fun init(){
        Glide.with(this@MainActivity).asGif().load(R.drawable.topsun_bazar).into(ivProgress)
        showLoader()

        // Handler() binds to the calling thread's looper, the main thread here, so getData starts
        // on the main thread 2000 ms after the loader appears.
        Handler().postDelayed({
            getData()
        }, 2000)
    }

    @SuppressLint("CheckResult")
    private fun setDialog() {
        // The flag is set on every creation of this activity, before the dialog is built.
        sessionController.isIs2dDialogShown = true

        // Each text is looked up by key through utils.getString, and a null or empty result falls
        // back to the built-in text below.
        var desc = utils.getString("disclaimer")
        var btn = utils.getString("disclaimerBtn")
        var title = utils.getString("disclaimerTitle")

        if (desc.isNullOrEmpty())
            desc =
                "The stores you see below are added for demo purposes only just to explain our business owners how there store and its products will appear."

        if (btn.isNullOrEmpty())
            btn = "OK, I'll understand"

        if (title.isNullOrEmpty())
            title = "Disclaimer"

        utils.singleDialog(this@MainActivity, title, desc, false, false, btn)
    }

    private fun getData(){
        val storeList = arrayListOf<StoreModel>()
        val query = ParseQuery.getQuery<ParseObject>("Store")

        query.findInBackground(object : FindCallback<ParseObject> {
            override fun done(objects: MutableList<ParseObject>?, e: ParseException?) {
                // The loader is hidden before the error check; a failed query says so.
                hideLoader()
                if (e == null) {
                    if (objects != null) {
                        objects.forEach {
                            val model = StoreModel()
                            model.objectId = it.objectId
                            // This assumes a present "title" holds a string; getString returns
                            // null otherwise, and the `!!` would throw inside the callback.
                            if (it.has("title")) model.title = it.getString("title")!!
                            // The image URL is taken only when the key exists and the stored
                            // ParseFile is non-null; otherwise the model keeps its default.
                            if (it.has("image") && it.getParseFile("image") != null)
                                model.image = (it.getParseFile("image")!!).url


                            if (it.has("description")) model.description = it.getString("description")!!
                            if (it.has("isActive")) model.isActive = it.getBoolean("isActive")

                            // Stores whose "isActive" is false are left out. Rows without the key
                            // keep whatever StoreModel defaults to.
                            if (model.isActive)
                                storeList.add(model)

                            setData(storeList)
                        }
                    }
                } else {
                    utils.singleDialog(this@MainActivity, "", "No results found. Please try again", false, false, "OK")
                }
            }
        })
    }

    private fun setData(storeList: ArrayList<StoreModel>) {
        // Each call installs a new layout manager and a new adapter holding the given list.
        rvStores.layoutManager = LinearLayoutManager(this)
        val adapter = StoreAdapter(object : StoreAdapter.OnItemClick {
            override fun onClick(storeModel: StoreModel) {

                val intent = Intent(this@MainActivity, OptionsActivity::class.java)
                // The selection is stored before the start because OptionsActivity.init reads
                // sessionController.storeModel.image. finish() takes this activity off the back
                // stack.
                sessionController.storeModel = storeModel
                startActivity(intent)
                finish()
            }

        })
        rvStores.adapter = adapter

        adapter.setData(storeList)
    }

    private fun showLoader() {
        loProgress.visibility = View.VISIBLE
    }

    private fun hideLoader() {
        loProgress.visibility = View.GONE
    }
}
