/*
 * Shows a full-screen splash and starts two background Parse queries that load the AppText and
 * AppImage records into sessionController. After 1.5 seconds it opens LoginActivity and closes
 * itself.
 */
package com.pelvedor.virtualdress.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager

import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.base.BaseActivity
import com.parse.ParseObject
import com.parse.ParseQuery

class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Remove notification bar
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_splash);
        getStrings()
        getImages()
        // The timer does not wait for either query, so LoginActivity can start before the lists
        // are stored. finish keeps the splash out of the back stack.
        Handler().postDelayed({
            startActivity(Intent(this@SplashActivity,LoginActivity::class.java))
            finish()
        },1500)

    }

    private fun getStrings(){
        val query = ParseQuery.getQuery<ParseObject>("AppText")
        // Results are stored only when the query has no error and returns at least one record. A
        // failed or empty fetch leaves whatever sessionController already held.
        query.findInBackground { data, error ->
            if (error == null) {
                if (!data.isNullOrEmpty()) {
                    sessionController.setStringList(data)
                }
            }
        }
    }

    private fun getImages(){
        val query = ParseQuery.getQuery<ParseObject>("AppImage")
        query.findInBackground { data, error ->
            if (error == null) {
                if (!data.isNullOrEmpty()) {
                    sessionController.setImagesList(data)
                }
            }
        }
    }
}
