/*
 * Collects a business registration form, checks it field by field, and creates a Parse user
 * account from it. Tapping the register button runs the checks in a fixed order and shows a dialog
 * for the first one that fails. When all pass, it shows a progress overlay and calls registerUser
 * two seconds later. registerUser signs up with the email as username and a random password, then
 * saves the business name, phone and contact person on the current user. The overlay is hidden and
 * a result dialog is shown once the Parse callbacks return.
 */
package com.pelvedor.virtualdress.activities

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
import com.bumptech.glide.Glide
import com.parse.ParseUser
import com.parse.SaveCallback
import com.parse.SignUpCallback
import java.security.SecureRandom

class RegisterActivity : BaseActivity() {
    /**
     * init must run after setContentView because every view it touches is looked up by id in
     * activity_register.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        init()
    }

    private fun init() {
        // The animated GIF is loaded into the overlay's image up front, so the spinner is already
        // playing when showLoader makes the overlay visible.
        Glide.with(this).asGif().load(R.drawable.topsun_bazar).into(findViewById<ImageView>(R.id.ivProgress))
        utils.setText(findViewById<TextView>(R.id.labelTV))
        // The back icon goes through the onBackPressed override, so it hides the keyboard and
        // closes the screen the same way the system back does.
        findViewById<ImageView>(R.id.backIV).setOnClickListener { onBackPressed() }
        findViewById<AppCompatButton>(R.id.registerBtn).setOnClickListener {
            utils.hideKeyboard(this@RegisterActivity)
            // Outer whitespace is trimmed, then each remaining whitespace character becomes one
            // space, so "Acme\tLtd" turns into "Acme Ltd". Runs of spaces are kept as they are,
            // not collapsed.
            val businessName = findViewById<AppCompatEditText>(R.id.businessET).text.toString()
                .trim().replace(Regex("\\s"), " ")
            val contactPersonName =
                findViewById<AppCompatEditText>(R.id.contactET).text.toString().trim()
                    .replace(Regex("\\s"), " ")
            // Phone and email are only trimmed, so any inner spaces stay in the value.
            val phone = findViewById<AppCompatEditText>(R.id.numberET).text.toString()
                .trim()
            val email = findViewById<AppCompatEditText>(R.id.emailET).text.toString()
                .trim()
            // Each message is looked up by key through utils.getString. Each key below is paired
            // with a built-in English fallback, which is used when the lookup gives null or an
            // empty string.
            val emailErr = utils.getString("emailErr")
            val emailValidErr = utils.getString("invalidemailErr")
            val businessErr = utils.getString("businessErr")
            val businessErrValid = utils.getString("invalidbusinessErr")
            val businessErrContain = utils.getString("businessContainErr")
            val contactErr = utils.getString("contactErr")
            val contactErrValid = utils.getString("invalidcontactErr")
            val contactErrContain = utils.getString("nameContainErr")
            val phoneErr = utils.getString("numberErr")
            val phoneErrValid = utils.getString("invalidnumberErr")
            val businessErrorMsg =
                if (businessErr.isNullOrEmpty()) "Please enter business name" else businessErr
            val businessErrorValidMsg =
                if (businessErrValid.isNullOrEmpty()) "Invalid business name" else businessErrValid
            val businessErrorContainMsg =
                if (businessErrContain.isNullOrEmpty()) "Business name should at least contain 2 words" else businessErrContain
            val contactErrorMsg =
                if (contactErr.isNullOrEmpty()) "Please enter contact person name" else contactErr
            val contactErrorValidMsg =
                if (contactErrValid.isNullOrEmpty()) "Please enter valid contact person name" else contactErrValid
            val contactErrorContainMsg =
                if (contactErrContain.isNullOrEmpty()) "Person name should at least contain 2 words" else contactErrContain
            val phoneErrorMsg =
                if (phoneErr.isNullOrEmpty()) "Please enter contact number" else phoneErr
            val phoneErrorValidMsg =
                if (phoneErrValid.isNullOrEmpty()) "Entered number should not be less than 10 digits" else phoneErrValid
            val emailErrorMsg =
                if (emailErr.isNullOrEmpty()) "Please enter email address" else emailErr
            val emailErrorValidMsg =
                if (emailValidErr.isNullOrEmpty()) "Please enter a valid email address" else emailValidErr
            // Checks run in the order business name, contact name, phone, email. The first failing
            // check shows its dialog and the rest are skipped, so at most one message appears per
            // tap.
            if (businessName.isEmpty()) {
                utils.singleDialog(
                    this@RegisterActivity,
                    "",
                    businessErrorMsg,
                    false,
                    false,
                    "OK"
                )
            } else if (businessName.endsWith(" ") || businessName.endsWith("-")) {
                utils.singleDialog(
                    this@RegisterActivity,
                    "",
                    businessErrorValidMsg,
                    false,
                    false,
                    "OK"
                )
            } else run {
                // The word count is the number of pieces from splitting on a single space: "Acme"
                // gives 1 and fails, while "Acme Ltd" gives 2 and passes. Two adjacent spaces
                // produce an empty piece, which still counts.
                if (businessName.split(" ").size < 2) {
                    utils.singleDialog(
                        this@RegisterActivity,
                        "",
                        businessErrorContainMsg,
                        false,
                        false,
                        "OK"
                    )
                } else if (contactPersonName.isEmpty()) {
                    utils.singleDialog(
                        this@RegisterActivity,
                        "",
                        contactErrorMsg,
                        false,
                        false,
                        "OK"
                    )
                } else if (contactPersonName.endsWith(" ") || contactPersonName.endsWith("-")) {
                    utils.singleDialog(
                        this@RegisterActivity,
                        "",
                        contactErrorValidMsg,
                        false,
                        false,
                        "OK"
                    )
                } else {
                    // This uses the same single-space split rule as the business name, applied to
                    // the contact name.
                    if (contactPersonName.split(" ").size < 2) {
                        utils.singleDialog(
                            this@RegisterActivity,
                            "",
                            contactErrorContainMsg,
                            false,
                            false,
                            "OK"
                        )
                    } else if (phone.isEmpty()) {
                        utils.singleDialog(
                            this@RegisterActivity,
                            "",
                            phoneErrorMsg,
                            false,
                            false,
                            "OK"
                        )
                    } else if (phone.length < 10) {
                        // Length counts characters of any kind, not just digits, so "555-123-45"
                        // is 10 characters and passes.
                        utils.singleDialog(
                            this@RegisterActivity,
                            "",
                            phoneErrorValidMsg,
                            false,
                            false,
                            "OK"
                        )
                    } else {
                        if (email.isEmpty()) {
                            utils.singleDialog(
                                this@RegisterActivity,
                                "",
                                emailErrorMsg,
                                false,
                                false,
                                "OK"
                            )
                        } else if (!utils.isEmailValid(email)) {
                            // Whether an email is valid is decided entirely by utils.isEmailValid.
                            utils.singleDialog(
                                this@RegisterActivity,
                                "",
                                emailErrorValidMsg,
                                false,
                                false,
                                "OK"
                            )
                        } else {
                            // The overlay appears at once, but the sign-up request starts only
                            // after the 2000 ms delay posted on the click thread's handler.
                            showLoader()
                            Handler().postDelayed({
                                registerUser(
                                    contactPersonName,
                                    email,
                                    businessName,
                                    phone,
                                    contactPersonName
                                )
                            }, 2000)
                        }
                    }
                }
            }
        }
    }

    private fun showLoader() {
        findViewById<RelativeLayout>(R.id.loProgress).visibility = View.VISIBLE
    }

    private fun hideLoader() {
        findViewById<RelativeLayout>(R.id.loProgress).visibility = View.GONE
    }

    private fun registerUser(
        userName: String,
        email: String,
        businessName: String,
        phone: String,
        contactPersonName: String
    ) {
        // The account's username and email are both set to the entered email, so an email that is
        // already registered as a username ends in the sign-up error branch.
        val parseUser = ParseUser()
        parseUser.username = email
        // Password is generated from a cryptographic random source
        parseUser.setPassword(generatePassword())
        parseUser.email = email
        // The callback receives null on success, and a successful sign-up leaves the new account
        // as the current Parse user. That is why getCurrentUser() is read next.
        parseUser.signUpInBackground(SignUpCallback { e ->
            if (e == null) {
                val user: ParseUser = ParseUser.getCurrentUser()!!
                // The profile fields are sent in a second save request after sign-up; they are not
                // part of the sign-up call itself.
                user.put("businessName", businessName)
                user.put("phone", phone)
                user.put("contactPerson", contactPersonName)
                // The loader is hidden and the success message is shown only if this save
                // succeeds; otherwise the sign-up error message is shown and the screen stays.
                user.saveInBackground(SaveCallback { saveError ->
                    hideLoader()
                    // The success text comes from the signupSuccess key, with a built-in English
                    // fallback when that key is null or empty.
                    val msg = utils.getString("signupSuccess")
                    val msgToDisplay =
                        if (msg.isNullOrEmpty()) "Thanks you for requesting the private access for our flow, One of our agents will follow up with you." else msg
                    // On success this call passes true as its fourth argument where the error
                    // dialogs pass false.
                    utils.singleDialog(
                        this@RegisterActivity,
                        "",
                        if (saveError == null) msgToDisplay else "Sign up didn't succeed. Try again later",
                        saveError == null,
                        false,
                        "OK"
                    )
                })
            } else {
                // On sign-up failure the overlay is hidden and a fixed English message is shown,
                // not one looked up by key.
                hideLoader()
                utils.singleDialog(
                    this@RegisterActivity,
                    "",
                    "Sign up didn't succeed. Try again later",
                    false,
                    false,
                    "OK"
                )
            }
        })
    }

    /**
     * Builds the password from 24 random bytes, each formatted as two lowercase hex digits, giving
     * 48 characters. A byte of -1 formats as "ff", so negative bytes also take exactly two digits.
     */
    private fun generatePassword(): String {
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { String.format("%02x", it) }
    }

    /**
     * Hides the keyboard, then closes the screen with finish instead of the default back handling.
     */
    override fun onBackPressed() {
        utils.hideKeyboard(this@RegisterActivity)
        finish()
    }
}
