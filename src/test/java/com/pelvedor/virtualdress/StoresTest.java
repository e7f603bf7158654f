/*
 * Covers the store list in MainActivity and the OptionsActivity that leads on to clothing. The
 * first test seeds an active and an inactive Store and checks the disclaimer dialog. It then waits
 * for the list to show only the active store and taps it to reach OptionsActivity with that store
 * in the session. The second test links Clothing rows to users through UsersClothing pointers and
 * switches the userId kept in MyPreferences. It checks that the first augmentation button moves on
 * only for a user who owns clothes, and that the session list then holds only that user's items.
 * SessionController is a shared singleton, so its string and image lists are reset before each
 * test.
 */
package com.pelvedor.virtualdress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvedor.virtualdress.activities.MainActivity;
import com.pelvedor.virtualdress.activities.OptionsActivity;
import com.pelvedor.virtualdress.activities.StoreListingActivity;
import com.pelvedor.virtualdress.controllers.SessionController;
import com.parse.ParseQuery;
import com.pelvedor.virtualdress.models.ClothesModel;
import com.pelvedor.virtualdress.models.StoreModel;
import com.pelvedor.virtualdress.preferences.MyPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    private final SessionController session = SessionController.getInstance();

    @Before
    public void reset() {
        session.setStringList(new ArrayList<>());
        session.setImagesList(new ArrayList<>());
    }

    @Test
    public void disclaimerThenActiveStoresAndTapOpensOptions() throws Exception {
        Backend.purge("Store");
        Backend.create("Store", new JSONObject().put("title", "Blue Shop").put("description", "Summer wear")
                .put("isActive", true).put("image", Backend.file("store.png")));
        // This store is inactive; the adapter count of 1 below depends on it being left out of the
        // list.
        Backend.create("Store", new JSONObject().put("title", "Closed Shop").put("isActive", false));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The stores you see below are added for demo purposes only just to explain our business owners how there store and its products will appear.",
                shadowOf(disclaimer).getMessage().toString());
        assertEquals("Disclaimer", shadowOf(disclaimer).getTitle().toString());

        // Looper time plus the await let the store query finish and the RecyclerView lay out its
        // row.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        RecyclerView stores = activity.findViewById(R.id.rvStores);
        Backend.await(() -> stores.getAdapter() != null && stores.getChildCount() == 1);
        assertEquals(1, stores.getAdapter().getItemCount());
        View row = stores.getChildAt(0);
        assertEquals("Blue Shop", ((TextView) row.findViewById(R.id.tvStoreName)).getText().toString());
        assertEquals("Summer wear", ((TextView) row.findViewById(R.id.tvStoreDetail)).getText().toString());
        // The progress layout is expected to be hidden once the stores have arrived.
        assertEquals(View.GONE, activity.findViewById(R.id.loProgress).getVisibility());

        row.performClick();
        // Tapping a row puts its model into the session before OptionsActivity starts, which is
        // how the next screen learns the chosen store.
        assertEquals("Blue Shop", session.getStoreModel().getTitle());
        assertTrue(session.getStoreModel().getImage().endsWith("store.png"));
        assertEquals(OptionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsLoadsOnlyTheUsersClothes() throws Exception {
        Backend.purge("Clothing", "UsersClothing");
        String dress = Backend.create("Clothing", new JSONObject().put("title", "Red Dress").put("type", "full")
                .put("gender", "female").put("price", 50).put("discountPrice", 40).put("isDiscount", true)
                .put("image", Backend.file("dress.png")));
        String shirt = Backend.create("Clothing", new JSONObject().put("title", "Shirt").put("type", "tops").put("price", 20));
        // user1 owns the dress and user2 the shirt; user3, used later, owns nothing.
        Backend.create("UsersClothing", new JSONObject().put("userId", "user1").put("clothId", Backend.pointer("Clothing", dress)));
        Backend.create("UsersClothing", new JSONObject().put("userId", "user2").put("clothId", Backend.pointer("Clothing", shirt)));
        MyPreferences preferences = new MyPreferences(RuntimeEnvironment.getApplication());

        Backend.purge("AppImage");
        Backend.create("AppImage", new JSONObject().put("componentName", "augmentationBg").put("image", Backend.file("bg.png")));
        // The image list is filled right away from the AppImage query, so the augmentation
        // background is available when OptionsActivity opens.
        session.setImagesList(ParseQuery.getQuery("AppImage").find());
        StoreModel store = new StoreModel();
        // The brand view is later expected to show a picture with width over height 0.5, matching
        // these 20 and 40.
        store.setImage(Backend.local(20, 40));
        session.setStoreModel(store);

        preferences.saveStringInPrefrence("userId", "user1");
        // With find on UsersClothing refused, the button must hide the progress again and start no
        // activity.
        Backend.refuse("UsersClothing", "find");
        try {
            OptionsActivity refused = Robolectric.buildActivity(OptionsActivity.class).setup().get();
            refused.findViewById(R.id.firstAugBtn).performClick();
            ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
            Backend.await(() -> refused.findViewById(R.id.loProgress).getVisibility() == View.GONE);
            assertNull(shadowOf(refused).getNextStartedActivity());
        } finally {
            Backend.refuse("UsersClothing", null);
        }

        // user3 has no UsersClothing row, so the click below ends with the progress hidden and
        // nothing started.
        preferences.saveStringInPrefrence("userId", "user3");
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        ImageView background = options.findViewById(R.id.mainBaseBG);
        // Waits until the store image shows in the brand view and the background drawable is as
        // wide as its view.
        Backend.await(() -> TryOnTest.ratio(options.findViewById(R.id.brandIV)) == 0.5f
                && background.getDrawable() != null && background.getDrawable().getIntrinsicWidth() == background.getWidth());
        // The welcome dialog appears after a short delay, so 250 ms of looper time are run before
        // it is read.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertEquals("Welcome to Virtual Try-On demo for Augmented Shopping Experience, Please select your augmentation type from below",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        options.findViewById(R.id.firstAugBtn).performClick();
        // The progress layout shows as soon as the button is pressed, before the query returns.
        assertEquals(View.VISIBLE, options.findViewById(R.id.loProgress).getVisibility());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Backend.await(() -> options.findViewById(R.id.loProgress).getVisibility() == View.GONE);
        assertNull(shadowOf(options).getNextStartedActivity());

        // The same activity now moves on for user1, so the user id is read on each click rather
        // than once at creation.
        preferences.saveStringInPrefrence("userId", "user1");
        options.findViewById(R.id.firstAugBtn).performClick();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Backend.await(() -> shadowOf(options).peekNextStartedActivity() != null);
        assertEquals(StoreListingActivity.class.getName(),
                shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        // Only the dress is loaded, so user2's shirt is excluded by the userId filter.
        assertEquals(1, session.getClothesList().size());
        ClothesModel loaded = session.getClothesList().get(0);
        assertEquals("Red Dress", loaded.getTitle());
        assertEquals("full", loaded.getType());
        assertEquals("female", loaded.getGender());
        // The discount price of 40 is kept alongside the flag, not the full price of 50.
        assertEquals(40, loaded.getDiscountPrice());
        assertTrue(loaded.isDiscount());
        assertTrue(loaded.getImage().endsWith("dress.png"));

        // The cart icon on this screen brings the welcome dialog back instead of opening a cart.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        options.findViewById(R.id.cartIV).performClick();
        assertTrue(Backend.nextDialog(before).startsWith("Welcome to Virtual Try-On"));
        // Going back from options starts MainActivity.
        options.onBackPressed();
        assertEquals(MainActivity.class.getName(),
                shadowOf(options).getNextStartedActivity().getComponent().getClassName());
    }
}
