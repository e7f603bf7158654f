/*
 * Login screen. It checks that the username and password fields are filled, shows a loader
 * overlay, and after a fixed 2-second delay signs in with ParseUser.logInInBackground. On success
 * the user's objectId is saved to preferences under "userId", and MainActivity replaces this
 * screen. On failure a mismatch dialog appears. The loader is hidden after either result.
 */
package com.pelvedor.virtualdress.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.base.BaseActivity
import com.pelvedor.virtualdress.preferences.MyPreferences
import com.bumptech.glide.Glide
import com.google.android.material.textfield.TextInputEditText
import com.parse.ParseUser

class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        init()
    }

    private fun init() {
        Glide.with(this)
            .asGif()
            .load(R.drawable.topsun_bazar)
            .into(findViewById<ImageView>(R.id.ivProgress))
        findViewById<AppCompatButton>(R.id.accessBtn).setOnClickListener {
            utils.hideKeyboard(this)
            val email = findViewById<AppCompatEditText>(R.id.emailET).text.toString().trim()
            val pass = findViewById<TextInputEditText>(R.id.passET).text.toString().trim()

            var emailError=utils.getString("emailErr")
            var passError=utils.getString("paswordErr")


            // Uses the configured message when present, otherwise a built-in English default; the
            // password text follows the same rule.
            val emailErr = if (emailError.isNullOrEmpty()) {
                "Please enter username"
            } else {
                emailError

            }
            val passwordErr = if (passError.isNullOrEmpty()) {
                "Please enter password"
            } else {
                passError

            }

            when {
                // The username is checked first, so when both fields are empty only its error is
                // shown.
                email.isEmpty() -> utils.singleDialog(this, "", emailErr, false, false, "OK")
                pass.isEmpty() -> utils.singleDialog(this, "", passwordErr, false, false, "OK")
                else -> {
                    showLoader()
                    // Handler() binds to the current thread's looper, so getAuthenticate runs on
                    // the UI thread 2000 ms later while the loader stays visible.
                    Handler().postDelayed({
                        getAuthenticate(email, pass)
                    }, 2000)
                }
            }
        }
        findViewById<TextView>(R.id.registerTV).setOnClickListener {
            utils.hideKeyboard(this)
            startActivity(Intent(this,RegisterActivity::class.java))
        }
    }

    fun showLoader() {
        findViewById<RelativeLayout>(R.id.loProgress).visibility = View.VISIBLE
    }

    private fun hideLoader() {
        findViewById<RelativeLayout>(R.id.loProgress).visibility = View.GONE

    }

    fun getAuthenticate(email: String, pass: String) {
        ParseUser.logInInBackground(
            email, pass
        ) { user, e ->
            if (user != null) {
                val pref = MyPreferences(this)
                // Saves the logged-in user's id for later screens; the !! throws if objectId is
                // null.
                pref.saveStringInPrefrence("userId",user.objectId!!)
                startActivity(Intent(this, MainActivity::class.java))
                // Finishes the login screen so Back from MainActivity does not return here.
                finish()
            } else {
                utils.singleDialog(
                    this,
                    "",
                    "Username or password doesn't match",
                    false,
                    false,
                    "OK"
                )
            }
            // Runs after both outcomes, so a failed login leaves the form usable again.
            hideLoader()
        }
    }
    override fun onBackPressed() {
       // Back closes this screen directly instead of running the default back handling.
       finish()
    }
}
