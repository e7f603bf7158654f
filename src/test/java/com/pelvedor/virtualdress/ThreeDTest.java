/*
 * Follows the 3D try-on flow through five screens. OptionsActivity's second button loads
 * Clothing3D rows, and StoreListing3dActivity lists them and takes height and weight in a sheet.
 * MeasurementActivity picks a Clothing3DVariant for the session's gender and size and asks for the
 * camera. TryOn3DActivity switches sides and variants and captures, and TryOnActivity in 3D mode
 * adds the capture to the cart. Screens share state through the SessionController singleton and
 * the "is3d" intent extra; each test resets the session lists, the cart and the current clothes
 * model. Image views are told apart by width over height through TryOnTest.ratio.
 */
package com.pelvedor.virtualdress;

import static com.pelvedor.virtualdress.TryOnTest.ratio;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvedor.virtualdress.activities.CartActivity;
import com.pelvedor.virtualdress.activities.MeasurementActivity;
import com.pelvedor.virtualdress.activities.OptionsActivity;
import com.pelvedor.virtualdress.activities.StoreListing3dActivity;
import com.pelvedor.virtualdress.activities.TryOn3DActivity;
import com.pelvedor.virtualdress.activities.TryOnActivity;
import com.pelvedor.virtualdress.controllers.SessionController;
import com.pelvedor.virtualdress.models.Clothes3dModel;
import com.pelvedor.virtualdress.models.ClothesModel;
import com.pelvedor.virtualdress.models.MeasurementModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreeDTest {
    /**
     * Granted ahead of time in the capture test so TryOn3DActivity can open the camera without
     * asking.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private final SessionController session = SessionController.getInstance();

    @Before
    public void reset() {
        session.setStringList(new ArrayList<>());
        session.setImagesList(new ArrayList<>());
        // The cart and the current clothes model are reset too, because the checkout test counts
        // cart rows and reads the cloth title.
        session.clearCart();
        session.setClothesModel(new ClothesModel());
    }

    /**
     * The id X1 matches the clothId of the Clothing3DVariant rows, which is how a variant is tied
     * to this outfit.
     */
    private static Clothes3dModel outfit() {
        Clothes3dModel outfit = new Clothes3dModel();
        outfit.setObjectId("X1");
        outfit.setTitle("Coat");
        outfit.setPrice(50);
        return outfit;
    }

    @Test
    public void optionsListsTheClothing3dRowsInTheGrid() throws Exception {
        Backend.purge("Clothing3D");
        // This row stores no price, yet the loaded model is expected to have a price of 50.
        Backend.create("Clothing3D", new JSONObject().put("title", "Coat").put("image", Backend.file("coat.png")));
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        options.findViewById(R.id.secondAugBtn).performClick();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Backend.await(() -> !session.getClothes3dList().isEmpty());
        Intent next = shadowOf(options).getNextStartedActivity();
        assertEquals(StoreListing3dActivity.class.getName(), next.getComponent().getClassName());
        // The listing is started with is3d set, and the same flag is passed on to
        // MeasurementActivity below.
        assertTrue(next.getBooleanExtra("is3d", false));
        assertEquals(50, session.getClothes3dList().get(0).getPrice());

        StoreListing3dActivity listing = Robolectric.buildActivity(StoreListing3dActivity.class, next).setup().get();
        // The beta message is shown after a short delay, so 250 ms of looper time are run first.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertEquals("This is beta version so we have hard coded images to test.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        RecyclerView grid = listing.findViewById(R.id.clothesRV);
        Backend.await(() -> grid.getChildCount() == 1);
        assertEquals("Coat", ((TextView) grid.getChildAt(0).findViewById(R.id.outfitName)).getText().toString());
        // The price is shown as a whole number with a dollar sign.
        assertEquals("$50", ((TextView) grid.getChildAt(0).findViewById(R.id.priceTV)).getText().toString());

        grid.getChildAt(0).performClick();
        assertEquals("Coat", session.getClothes3dModel().getTitle());
        // Tapping an outfit opens a measurement sheet as a plain dialog, and its name field is
        // hidden.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, sheet.findViewById(R.id.name).getVisibility());
        sheet.findViewById(R.id.btnMeasureMe).performClick();
        // With nothing entered, the height check fails first.
        assertEquals("Please enter your height in cm", ShadowToast.getTextOfLatestToast());
        ((RadioButton) sheet.findViewById(R.id.rbUs)).setChecked(true);
        ((Spinner) sheet.findViewById(R.id.spFeet)).setSelection(1);
        sheet.findViewById(R.id.btnMeasureMe).performClick();
        assertEquals("Please enter your weight in lbs", ShadowToast.getTextOfLatestToast());
        ((RadioButton) sheet.findViewById(R.id.rbMetric)).setChecked(true);
        ((EditText) sheet.findViewById(R.id.etHeight)).setText("170");
        ((EditText) sheet.findViewById(R.id.etWeight)).setText("66");
        // Metric values of 170 cm and 66 kg pass both checks; the weight is stored in the session
        // and MeasurementActivity starts with is3d set.
        sheet.findViewById(R.id.btnMeasureMe).performClick();
        assertEquals(66, session.getEnteredWeight());
        next = shadowOf(listing).getNextStartedActivity();
        assertEquals(MeasurementActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is3d", false));
    }

    /**
     * Sets the gender and a fresh measurement model, opens MeasurementActivity in 3D mode, waits
     * until a size is shown and presses try. If a permission was asked for, it grants it and sends
     * a result of one zero, which is PERMISSION_GRANTED. It then takes any activity already
     * recorded as started, so later checks see only what starts afterwards.
     */
    private MeasurementActivity tryOn(String gender) throws Exception {
        session.setGender(gender);
        session.setMeasurementModel(new MeasurementModel());
        MeasurementActivity activity = Robolectric.buildActivity(MeasurementActivity.class,
                new Intent().putExtra("is3d", true)).setup().get();
        Backend.await(() -> ((TextView) activity.findViewById(R.id.sizeTV)).getText().length() > 0);
        activity.findViewById(R.id.tryBtn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            // Only one permission is expected per request.
            assertEquals(1, asked.requestedPermissions.length);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[1]);
            shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    @Test
    public void measurementFindsTheVariantOfThisSizeOrSaysNone() throws Exception {
        // Two male variants of X1 are seeded. The test expects the second one, with sizes XS and
        // M, to be picked, so the size found for this user is in that list and not S.
        Backend.purge("MeasurementRule", "ClothSizing", "Clothing3DVariant");
        JSONObject normal = Backend.file("normal.png");
        Backend.create("Clothing3DVariant", new JSONObject().put("clothId", "X1").put("gender", "Male")
                .put("sizes", new JSONArray().put("S")).put("normalImage", Backend.file("small.png")));
        Backend.create("Clothing3DVariant", new JSONObject().put("clothId", "X1").put("gender", "Male")
                .put("sizes", new JSONArray().put("XS").put("M")).put("normalImage", normal)
                .put("halfLeftImage", Backend.file("half.png")));
        session.setClothes3dModel(outfit());
        session.setEnteredWeight(66);

        MeasurementActivity activity = tryOn("male");
        assertEquals("Coat", ((TextView) activity.findViewById(R.id.outfitTypeTV)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.outfitDescTV).getVisibility());
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        Backend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TryOn3DActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The variant has only a normalImage, and it fills both the left and right normal images;
        // the half image comes from halfLeftImage.
        assertTrue(session.getClothes3dModel().getNormalLeftImage().endsWith("normal.png"));
        assertTrue(session.getClothes3dModel().getNormalRightImage().endsWith("normal.png"));
        assertTrue(session.getClothes3dModel().getHalfLeftImage().endsWith("half.png"));

        // No female variant exists, so the same outfit yields the no-results dialog and starts
        // nothing.
        MeasurementActivity female = tryOn("female");
        // Null means there is no earlier dialog to skip.
        assertEquals("No results found. Please try again", Backend.nextDialog(null));
        assertEquals(null, shadowOf(female).getNextStartedActivity());
    }

    @Test
    public void cameraAloneIsAskedForAndARefusalIsNotAskedAgain() throws Exception {
        Backend.purge("MeasurementRule", "ClothSizing", "Clothing3DVariant");
        session.setClothes3dModel(outfit());
        session.setEnteredWeight(66);
        MeasurementActivity activity = tryOn("male");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only the camera is asked for here, not the storage permissions in PERMISSIONS.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        assertEquals("No results found. Please try again", Backend.nextDialog(null));
        activity.findViewById(R.id.tryBtn).performClick();
        // With the camera granted by the helper, a second press asks for nothing new.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.tryBtn).performClick();
        asked = shadowOf(activity).getLastRequestedPermission();
        // A result of -1 is PERMISSION_DENIED; the dialog shown after it is confirmed, and no
        // further request follows.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        // Opened without camera permission, TryOn3DActivity asks for it and sets no surface
        // listener; a refusal does not lead to a second request.
        TryOn3DActivity camera = Robolectric.buildActivity(TryOn3DActivity.class).setup().get();
        asked = shadowOf(camera).getLastRequestedPermission();
        assertNull(((TextureView) camera.findViewById(R.id.textureView)).getSurfaceTextureListener());
        camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        assertSame(asked, shadowOf(camera).getLastRequestedPermission());
    }

    private static ImageView view(TryOn3DActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void tryOn3dSidesVariantsCloseAndCapture() throws Exception {
        Backend.purge("AppImage");
        // Each row gives an AppImage component and its width and height, so every icon has its own
        // ratio. Close is 40x10, giving 4, and left-right is 20x10, giving 2. Normal is 1, half is
        // 0.5, full is 0.25 and capture is 0.5.
        String[][] icons = {{"3dNormalBtn", "10", "10"}, {"3dHalfBtn", "10", "20"}, {"3dFullBtn", "10", "40"},
                {"3dCloseBtn", "40", "10"}, {"3dLeftRightBtn", "20", "10"}, {"captureBtn", "20", "40"}};
        for (String[] icon : icons) {
            Backend.create("AppImage", new JSONObject().put("componentName", icon[0])
                    .put("image", Backend.file(icon[0] + ".png", Integer.parseInt(icon[1]), Integer.parseInt(icon[2]))));
        }
        session.setImagesList(com.parse.ParseQuery.getQuery("AppImage").find());
        Clothes3dModel outfit = outfit();
        // The outfit images differ by ratio: normal 20x40 gives 0.5, half 40x20 gives 2, full
        // 30x10 gives 3.
        outfit.setNormalLeftImage(Backend.local(20, 40));
        outfit.setNormalRightImage(Backend.local(20, 40));
        outfit.setHalfLeftImage(Backend.local(40, 20));
        outfit.setFullLeftImage(Backend.local(30, 10));
        session.setClothes3dModel(outfit);
        session.setEnteredHeight(170);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);

        TryOn3DActivity activity = Robolectric.buildActivity(TryOn3DActivity.class).setup().get();
        // Handing over a surface makes the activity start a camera preview; the private mCamera
        // field is read by reflection to check it.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 470);
        Field camera = TryOn3DActivity.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        assertTrue(shadowOf((Camera) camera.get(activity)).isPreviewing());
        // The awaited ratios match the table: close 4, left-right 2, the normal variant icon 1 and
        // capture 0.5.
        Backend.await(() -> ratio(view(activity, R.id.closeIV)) == 4f && ratio(view(activity, R.id.leftIV)) == 2f
                && ratio(view(activity, R.id.variantIV)) == 1f && ratio(view(activity, R.id.leftCaptureIV)) == 0.5f);

        activity.findViewById(R.id.leftLO).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.leftCaptureLO).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.leftLO).getVisibility());
        // Picking the left side shows the normal image, with ratio 0.5.
        Backend.await(() -> ratio(view(activity, R.id.outfitIV)) == 0.5f);
        // Each press moves normal to half to full and back to normal. The outfit ratio runs 0.5,
        // 2, 3, 0.5 while the variant icon runs 1, 0.5, 0.25, 1, so the icon shows the current
        // variant's button.
        activity.findViewById(R.id.variantIV).performClick();
        Backend.await(() -> ratio(view(activity, R.id.outfitIV)) == 2f && ratio(view(activity, R.id.variantIV)) == 0.5f);
        activity.findViewById(R.id.variantIV).performClick();
        Backend.await(() -> ratio(view(activity, R.id.outfitIV)) == 3f && ratio(view(activity, R.id.variantIV)) == 0.25f);
        activity.findViewById(R.id.variantIV).performClick();
        Backend.await(() -> ratio(view(activity, R.id.outfitIV)) == 0.5f && ratio(view(activity, R.id.variantIV)) == 1f);

        // In capture mode, close returns to the side choice instead of finishing; only the press
        // after the capture below finishes the activity.
        activity.findViewById(R.id.closeIV).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.leftLO).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.leftCaptureLO).getVisibility());
        assertTrue(!activity.isFinishing());

        activity.findViewById(R.id.rightLO).performClick();
        activity.findViewById(R.id.rightCaptureLO).performClick();
        // Capturing stores a bitmap in the session and starts TryOnActivity with is3d set.
        assertNotNull(session.getCapturedOutfit3d());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TryOnActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("is3d", false));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        activity.findViewById(R.id.closeIV).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void capturedOutfitGoesToTheCart() throws Exception {
        // A 30x60 capture gives a ratio of 0.5, which the avatar view is checked against below.
        Bitmap captured = Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888);
        session.setCapturedOutfit3d(captured);
        session.setClothes3dModel(outfit());
        TryOnActivity activity = Robolectric.buildActivity(TryOnActivity.class,
                new Intent().putExtra("is3d", true)).setup().get();
        // In 3D mode the hanger is hidden and a fixed "@3DExample" name replaces the avatar title.
        assertEquals(View.GONE, activity.findViewById(R.id.hangerIV).getVisibility());
        assertEquals("@3DExample", ((TextView) activity.findViewById(R.id.nameTV)).getText().toString());
        assertEquals(0.5f, ratio(activity), 0);

        activity.findViewById(R.id.addCartIV).performClick();
        ShadowLooper.idleMainLooper();
        View sheet = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("cart")).getView();
        assertEquals("Coat", ((TextView) sheet.findViewById(R.id.outfitTypeTV)).getText().toString());
        // The try button of the cart sheet adds the 3D outfit to the cart.
        sheet.findViewById(R.id.tryBtn).performClick();
        assertEquals("Coat", session.getCartList().get(0).getClothesModel().getTitle());

        activity.findViewById(R.id.checkoutIV).performClick();
        assertEquals(1, session.getCartList().size());
        CartActivity cart = Robolectric.buildActivity(CartActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView rows = cart.findViewById(R.id.cartRV);
        ShadowLooper.idleMainLooper();
        assertEquals("Coat", ((TextView) rows.getChildAt(0).findViewById(R.id.outfitTitleTV)).getText().toString());
        // The cart total equals the single outfit's price of 50.
        assertEquals("$50", ((TextView) cart.findViewById(R.id.amountTV)).getText().toString());
    }
}
