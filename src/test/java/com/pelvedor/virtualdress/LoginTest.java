/*
 * Checks the login screen against the running Parse server: empty fields, wrong credentials, a
 * successful login and the link to registration. open clears the current Parse user and opens a
 * fresh login screen before each test, and tapAccess fills both fields, taps the access button and
 * returns the message of the dialog that follows.
 */
package com.pelvedor.virtualdress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;
import com.pelvedor.virtualdress.activities.LoginActivity;
import com.pelvedor.virtualdress.activities.MainActivity;
import com.pelvedor.virtualdress.activities.RegisterActivity;
import com.pelvedor.virtualdress.controllers.SessionController;
import com.pelvedor.virtualdress.preferences.MyPreferences;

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
public class LoginTest {
    private LoginActivity activity;

    @Before
    public void open() {
        // Clears the current Parse user so each test starts signed out.
        ParseUser.logOut();
        SessionController.getInstance().setStringList(new ArrayList<>());
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private String tapAccess(String email, String password) throws Exception {
        ((EditText) activity.findViewById(R.id.emailET)).setText(email);
        ((EditText) activity.findViewById(R.id.passET)).setText(password);
        // Remembering the latest dialog lets nextDialog wait for a new one instead of returning
        // the message left by an earlier tap.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.accessBtn).performClick();
        // Two seconds of looper time for the app's delayed steps; nextDialog then keeps running
        // the looper until the answer arrives.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        return Backend.nextDialog(before);
    }

    @Test
    public void checksFieldsThenCredentials() throws Exception {
        Backend.purge("_User");
        Backend.user("ann@example.com", "right-password");

        assertEquals("Please enter username", tapAccess("", "right-password"));
        // A password of a single space counts as empty.
        assertEquals("Please enter password", tapAccess("ann@example.com", " "));
        // A known email with a wrong password gets the mismatch message.
        assertEquals("Username or password doesn't match", tapAccess("ann@example.com", "wrong"));
    }

    @Test
    public void rightPasswordSavesUserAndOpensStores() throws Exception {
        Backend.purge("_User");
        String id = Backend.user("ann@example.com", "right-password");
        ((EditText) activity.findViewById(R.id.emailET)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.passET)).setText("right-password");
        activity.findViewById(R.id.accessBtn).performClick();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);

        // A login is expected to finish this screen, so the test waits for that before reading
        // what was started.
        Backend.await(activity::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The signed-in user's objectId must be stored in the preferences under userId.
        assertEquals(id, new MyPreferences(activity).getStringPrefrence("userId", ""));
    }

    @Test
    public void requestAccessOpensRegister() {
        ((TextView) activity.findViewById(R.id.registerTV)).performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
