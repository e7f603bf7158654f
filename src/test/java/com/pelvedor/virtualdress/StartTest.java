/*
 * Checks start-up. The package's launch intent opens SplashActivity, which starts LoginActivity
 * after a delay and then finishes. The splash also fetches AppText and AppImage rows into the
 * SessionController singleton. The second test empties both session lists first and waits until
 * both are non-empty before reading them.
 */
package com.pelvedor.virtualdress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelvedor.virtualdress.activities.LoginActivity;
import com.pelvedor.virtualdress.activities.SplashActivity;
import com.pelvedor.virtualdress.controllers.SessionController;
import com.pelvedor.virtualdress.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplashThenLogin() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VirtualDressApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pelvedor.virtualdress");
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Nothing is started right away; only after 1.5 seconds of looper time does the splash
        // hand over to login.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashLoadsTextsAndImagesFromServer() throws Exception {
        Backend.purge("AppText", "AppImage");
        Backend.create("AppText", new JSONObject().put("componentName", "disclaimer").put("text", "Server disclaimer"));
        JSONObject image = Backend.file("bg.png");
        Backend.create("AppImage", new JSONObject().put("componentName", "augmentationBg").put("image", image));
        SessionController session = SessionController.getInstance();
        session.setStringList(new ArrayList<>());
        session.setImagesList(new ArrayList<>());

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Both lists start empty, so once both are non-empty the splash has stored the results of
        // its server queries.
        Backend.await(() -> !session.getStringList().isEmpty() && !session.getImagesList().isEmpty());

        // Texts are looked up by component name, so the "disclaimer" row's text is what Utils
        // returns.
        assertEquals("Server disclaimer", Utils.getInstance().getString("disclaimer"));
        // The image recorded for a component is the URL of its uploaded file.
        assertEquals(image.getString("url"), session.getImage("augmentationBg"));
        // A component with no AppImage row yields "default.png".
        assertEquals("default.png", session.getImage("captureBtn"));
    }
}
