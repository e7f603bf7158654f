/*
 * Drives RegisterActivity by filling its four text fields, clicking register and reading the
 * message of the dialog that the click brings up. The register helper notes the latest dialog
 * before the click and runs the main looper for two seconds. Backend.nextDialog can then compare
 * against that earlier dialog and return only text shown by this click. Each test starts logged
 * out, with an empty session string list and a newly set-up activity. The tests cover the order of
 * the validation messages, a successful sign-up stored in _User, and the message shown when saving
 * the business fields is refused.
 */
package com.pelvedor.virtualdress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.parse.ParseUser;
import com.pelvedor.virtualdress.activities.RegisterActivity;
import com.pelvedor.virtualdress.controllers.SessionController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private RegisterActivity activity;

    @Before
    public void open() {
        // Logging out first stops a user left by an earlier test from changing what the
        // registration screen does.
        ParseUser.logOut();
        // SessionController is a singleton shared across tests, so texts loaded by other tests are
        // cleared before the activity reads them.
        SessionController.getInstance().setStringList(new ArrayList<>());
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    /**
     * Returns the message of the dialog this click produced, so each case can be checked with a
     * single string comparison.
     */
    private String register(String business, String contact, String phone, String email) throws Exception {
        ((EditText) activity.findViewById(R.id.businessET)).setText(business);
        ((EditText) activity.findViewById(R.id.contactET)).setText(contact);
        ((EditText) activity.findViewById(R.id.numberET)).setText(phone);
        ((EditText) activity.findViewById(R.id.emailET)).setText(email);
        // This dialog is handed to Backend.nextDialog so that a dialog left over from the previous
        // call is not read as the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.registerBtn).performClick();
        // Two seconds of looper time let work posted by the click, such as the sign-up callback,
        // reach the UI before the dialog is read.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        return Backend.nextDialog(before);
    }

    @Test
    public void firstFailingCheckIsShownInOrder() throws Exception {
        // Each row holds business, contact, phone, email and the expected message, and is valid up
        // to the one field that should fail. For example, "Blue" passes the empty check but has
        // one word, so the two-word message appears before the empty contact is looked at. The
        // matches show that the checks run in field order and stop at the first failure.
        String[][] cases = {
                {"", "Ann Lee", "5550100200", "ann@example.com", "Please enter business name"},
                {"Blue Shop-", "", "", "", "Invalid business name"},
                {"Blue", "", "", "", "Business name should at least contain 2 words"},
                {"Blue Shop", "", "", "", "Please enter contact person name"},
                {"Blue Shop", "Ann-", "", "", "Please enter valid contact person name"},
                {"Blue Shop", "Ann", "", "", "Person name should at least contain 2 words"},
                {"Blue Shop", "Ann Lee", "", "", "Please enter contact number"},
                {"Blue Shop", "Ann Lee", "555010020", "", "Entered number should not be less than 10 digits"},
                {"Blue Shop", "Ann Lee", "5550100200", "", "Please enter email address"},
                {"Blue Shop", "Ann Lee", "5550100200", "ann@", "Please enter a valid email address"},
        };
        for (String[] c : cases) {
            assertEquals(c[4], register(c[0], c[1], c[2], c[3]));
        }
    }

    @Test
    public void validInputSignsUpAndClosesOnOk() throws Exception {
        Backend.purge("_User");
        // The business name is padded with spaces but is read back as "Blue Shop" below, so it is
        // trimmed before it is saved.
        assertEquals("Thanks you for requesting the private access for our flow, One of our agents will follow up with you.",
                register(" Blue Shop ", "Ann Lee", "5550100200", "ann@example.com"));

        // The user is looked up by username, and the expected email doubles as that username.
        JSONArray users = Backend.find("_User", new JSONObject().put("username", "ann@example.com"));
        assertEquals(1, users.length());
        JSONObject user = users.getJSONObject(0);
        assertEquals("ann@example.com", user.getString("email"));
        assertEquals("Blue Shop", user.getString("businessName"));
        assertEquals("5550100200", user.getString("phone"));
        assertEquals("Ann Lee", user.getString("contactPerson"));

        // Pressing OK on the thanks dialog is expected to finish the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void businessFieldsNotSavedShowTheFailure() throws Exception {
        Backend.purge("_User");
        // With updates to _User refused, the test expects the sign-up failure message instead of
        // the thanks message.
        Backend.refuse("_User", "update");
        try {
            assertEquals("Sign up didn't succeed. Try again later",
                    register("Blue Shop", "Ann Lee", "5550100200", "ann@example.com"));
        } finally {
            // Passing null lifts the refusal inside finally, so later tests see a working _User
            // class even when the assertion fails.
            Backend.refuse("_User", null);
        }
    }
}
