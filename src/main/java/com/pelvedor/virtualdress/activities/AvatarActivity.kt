/*
 * Shows a three-column grid of the avatars saved for the user whose userId is in MyPreferences,
 * and lets the user pick one to try on. setupGalleryRV builds the grid and adapter, shows the
 * loader, and schedules getAvatarData. getAvatarData runs a Parse query whose callback either
 * shows the empty-state layout or fills avatarList and hands it to the adapter. Tapping an avatar
 * stores it in sessionController and opens TryOnActivity.
 */
package com.pelvedor.virtualdress.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.adapters.AvatarAdapter
import com.pelvedor.virtualdress.base.BaseActivity
import com.pelvedor.virtualdress.models.AvatarModel
import com.pelvedor.virtualdress.preferences.MyPreferences
import com.bumptech.glide.Glide
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.android.synthetic.main.activity_avatar.*

class AvatarActivity : BaseActivity() {
    // Replaced with a new list on each getAvatarData call, so the adapter only receives models
    // from the latest query.
    private var avatarList: ArrayList<AvatarModel> = ArrayList()
    private lateinit var avatarAdapter: AvatarAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avatar)
        init()
    }

    private fun init() {
        // The heading and empty-state text views are passed to the shared utils helper before any
        // data arrives.
        utils.setText(headingTV, noRecordTV)
        Glide.with(this).asGif().load(R.drawable.topsun_bazar).into(ivProgress)
        backIV.setOnClickListener {
            onBackPressed()
        }
        setupGalleryRV()
    }

    private fun showLoader() {
        loProgress.visibility = View.VISIBLE
    }

    private fun hideLoader() {
        loProgress.visibility = View.GONE
    }

    private fun setupGalleryRV() {
        galleryRV.layoutManager = GridLayoutManager(this, 3)
        avatarAdapter = AvatarAdapter(
            this,
            object : AvatarAdapter.OnItemClick {
                override fun onClick(avatarModel: AvatarModel) {
                    // The chosen model is stored in the shared session before the next screen
                    // starts, so it is set by the time TryOnActivity opens.
                    sessionController.setAvatarModel(avatarModel)
                    startActivity(Intent(this@AvatarActivity, TryOnActivity::class.java))
                }
            })
        galleryRV.adapter = avatarAdapter
        showLoader()
        // The query starts two seconds later, so the loader stays visible for at least that long;
        // it runs in the background and its callback fills the gallery.
        Handler().postDelayed(Runnable { getAvatarData() }, 2000)
    }

    private fun getAvatarData() {
        // A fresh list keeps a repeated load from appending to the previous results.
        avatarList = ArrayList()
        val usersAvatarsQuery = ParseQuery.getQuery<ParseObject>("UsersAvatar")
        val avatarsQuery = ParseQuery.getQuery<ParseObject>("Avatar")
        // Including the pointer brings the full Avatar object back with each row, so its title and
        // image can be read below without a second fetch.
        usersAvatarsQuery.include("avatarId")
        // Only UsersAvatar rows whose avatarId points to an existing Avatar object are returned.
        usersAvatarsQuery.whereMatchesQuery("avatarId", avatarsQuery)
        usersAvatarsQuery.whereMatches(
            "userId",
            MyPreferences(this).getStringPrefrence("userId", "")
        )
        usersAvatarsQuery.findInBackground { parseObjects, _ ->
            // On no results or an error the adapter is never given data and the empty-state layout
            // is shown instead.
            if (parseObjects.isNullOrEmpty()) {
                noRecordLO.visibility = View.VISIBLE
                hideLoader()
                return@findInBackground
            }
            for (parseObject in parseObjects) {
                val avatar = parseObject.getParseObject("avatarId")!!
                val avatarModel = AvatarModel()
                avatarModel.objectId = avatar.objectId
                // Fields missing on the Avatar object keep the model's default values.
                if (avatar.has("title")) avatarModel.title = avatar.getString("title")!!
                if (avatar.has("image")) {
                    if (avatar.getParseFile("image") != null) {
                        val parseFile: ParseFile = avatar.getParseFile("image")!!
                        // The model holds the file's URL; Glide loads it off the main thread.
                        avatarModel.image = parseFile.url
                    }
                }
                avatarList.add(avatarModel)
            }
            hideLoader()
            // The adapter gets the whole list once, after the loop has finished.
            avatarAdapter.setData(avatarList)
        }
    }

    // Closes this screen directly instead of using the default back handling.
    override fun onBackPressed() {
        finish()
    }
}
