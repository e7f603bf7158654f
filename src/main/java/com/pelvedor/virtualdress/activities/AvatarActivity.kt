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
import java.io.File

/**
 * Screen listing the current user's avatars; tapping one stores it in the session and opens the
 * try-on screen.
 */
class AvatarActivity : BaseActivity() {
    private var avatarList: ArrayList<AvatarModel> = ArrayList()
    private lateinit var avatarAdapter: AvatarAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avatar)
        init()
    }

    private fun init() {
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
                    sessionController.setAvatarModel(avatarModel)
                    startActivity(Intent(this@AvatarActivity, TryOnActivity::class.java))
                }
            })
        galleryRV.adapter = avatarAdapter
        showLoader()
        // The query runs two seconds later on the main thread, so the loader stays visible for at
        // least that long and the UI is blocked while the synchronous find() runs.
        Handler().postDelayed(Runnable { getAvatarData() }, 2000)
    }

    private fun getAvatarData() {
        // A fresh list each time, so a repeated load does not append to old results.
        avatarList = ArrayList()
        val usersAvatarsQuery = ParseQuery.getQuery<ParseObject>("UsersAvatar")
        val avatarsQuery = ParseQuery.getQuery<ParseObject>("Avatar")
        usersAvatarsQuery.include("avatarId")
        // Only rows whose avatarId points to an existing Avatar are returned, and include() loads
        // that Avatar with each row, so getParseObject below has its data.
        usersAvatarsQuery.whereMatchesQuery("avatarId", avatarsQuery)
        usersAvatarsQuery.whereMatches(
            "userId",
            MyPreferences(this).getStringPrefrence("userId", "")
        )
        val parseObjects = usersAvatarsQuery.find()
        // On no results the adapter is never given data and the empty-state layout is shown
        // instead.
        if (parseObjects.isNullOrEmpty()) {
            noRecordLO.visibility = View.VISIBLE
            hideLoader()
            return
        }
        for (parseObject in parseObjects) {
            val avatar = parseObject.getParseObject("avatarId")!!
            val avatarModel = AvatarModel()
            avatarModel.objectId = avatar.objectId
            if (avatar.has("title")) avatarModel.title = avatar.getString("title")!!
            if (avatar.has("image")) {
                if (avatar.getParseFile("image") != null) {
                    val parseFile: ParseFile = avatar.getParseFile("image")!!
                    // Reading file fetches the image to local storage synchronously, so the model
                    // holds a local path, not a URL.
                    val file: File = parseFile.file!!
                    avatarModel.image = file.path
                }
            }
            avatarList.add(avatarModel)
        }
        hideLoader()
        avatarAdapter.setData(avatarList)
    }

    override fun onBackPressed() {
        finish()
    }
}
