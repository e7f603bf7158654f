/*
 * Checks the cart screen and the cart kept in the shared SessionController: equal outfits merging
 * into one counted row, 3D outfits getting separate entries, a total that uses discount prices,
 * and the purchase button's two paths. Because the session is one shared instance, reset clears
 * its lists and cart and sets known measurements before each test. add puts an outfit into the
 * session and then adds it to the cart the given number of times.
 */
package com.pelvedor.virtualdress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvedor.virtualdress.activities.CartActivity;
import com.pelvedor.virtualdress.activities.MainActivity;
import com.pelvedor.virtualdress.controllers.SessionController;
import com.pelvedor.virtualdress.models.Clothes3dModel;
import com.pelvedor.virtualdress.models.ClothesModel;
import com.pelvedor.virtualdress.models.MeasurementModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CartTest {
    /**
     * The same instance the activities read, so state set here is what the screens show, and what
     * earlier tests left stays unless reset clears it.
     */
    private final SessionController session = SessionController.getInstance();

    @Before
    public void reset() {
        session.setStringList(new ArrayList<>());
        session.clearCart();
        // These measurements appear on each cart row: the first value shows as the waist, the
        // fourth as the neck and the last as the size.
        session.setMeasurementModel(new MeasurementModel(30.5, 21.0, 34.0, 15.5, "M"));
    }

    private void add(ClothesModel clothes, int times) {
        session.setClothesModel(clothes);
        // The false argument adds the plain outfit held in the session; the 3D test passes true
        // after setting a 3D outfit.
        for (int i = 0; i < times; i++) session.addItemToCart(false);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void equalOutfitsMergedWithMeasurementsAndDiscountedTotal() {
        ClothesModel dress = ListingTest.cloth("Red Dress", "full", "female", 50);
        dress.setDiscountPrice(40);
        dress.setDiscount(true);
        // Two adds of the same outfit are expected to give one row with count 2, not two rows.
        add(dress, 2);
        add(ListingTest.cloth("Shirt", "tops", "male", 20), 1);

        CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.cartRV);
        // Lets the RecyclerView lay out its rows so getChildAt can return them.
        ShadowLooper.idleMainLooper();
        assertEquals(2, rows.getAdapter().getItemCount());
        View first = rows.getChildAt(0);
        assertEquals("2", text(first, R.id.countTV));
        assertEquals("Red Dress", text(first, R.id.outfitTitleTV));
        // The row shows the discount price rather than the list price of 50, because the discount
        // flag is set.
        assertEquals("$40", text(first, R.id.priceTV));
        assertEquals("30.5 in", text(first, R.id.waistTV));
        assertEquals("15.5 in", text(first, R.id.neckTV));
        assertEquals("M", text(first, R.id.sizeTV));
        assertEquals("1", text(rows.getChildAt(1), R.id.countTV));
        // Total: 2 × $40 for the discounted dress plus $20 for the shirt gives $100.
        assertEquals("$100", text(activity.getWindow().getDecorView(), R.id.amountTV));
    }

    @Test
    public void outfits3dAddedInTurnKeepTheirOwnEntries() {
        for (String title : new String[] {"Coat", "Hat"}) {
            Clothes3dModel outfit = new Clothes3dModel();
            outfit.setObjectId(title);
            outfit.setTitle(title);
            session.setClothes3dModel(outfit);
            // Each 3D outfit has its own id and title, so adding them in turn must keep two
            // entries in order rather than merge or overwrite them.
            session.addItemToCart(true);
        }
        assertEquals("Coat", session.getCartList().get(0).getClothesModel().getTitle());
        assertEquals("Hat", session.getCartList().get(1).getClothesModel().getTitle());
    }

    @Test
    public void purchaseOpensTheUrlAndOnReturnEmptiesTheCart() {
        ClothesModel shirt = ListingTest.cloth("Shirt", "tops", "male", 20);
        shirt.setUrl("shop.example/shirt");
        add(shirt, 1);
        ActivityController<CartActivity> controller = Robolectric.buildActivity(CartActivity.class).setup();
        // With activity checking on, an intent that no installed activity resolves is not recorded
        // as started, so the first tap, before any browser exists, must start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        controller.get().findViewById(R.id.purchaseBtn).performClick();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        ResolveInfo browserApp = new ResolveInfo();
        browserApp.activityInfo = new ActivityInfo();
        browserApp.activityInfo.packageName = "browser";
        browserApp.activityInfo.name = "browser.Main";
        // Registers a browser for the URL with the http scheme in front; the outfit's stored URL
        // has no scheme, so the app's intent must carry exactly this form to resolve.
        shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/shirt")), browserApp);
        controller.get().findViewById(R.id.purchaseBtn).performClick();
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://shop.example/shirt", browser.getDataString());

        // Pausing then resuming is how the test returns from the browser; on resume the cart must
        // be empty and the main screen started.
        controller.pause().resume();
        assertTrue(session.getCartList().isEmpty());
        assertEquals(MainActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchaseWithoutUrlShowsTheDemoOrder() throws Exception {
        add(ListingTest.cloth("Shirt", "tops", "male", 20), 1);
        CartActivity activity = Robolectric.buildActivity(CartActivity.class).setup().get();
        activity.findViewById(R.id.purchaseBtn).performClick();
        // Passing null makes nextDialog accept any shown dialog, since none existed before the
        // tap.
        assertEquals("Demo order purchase successful. We hope you enjoyed our demo augmented shopping experience",
                Backend.nextDialog(null));
        // Tapping the dialog's positive button and running the looper must lead to the main
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
