/*
 * Exercises the 2D try-on. AvatarActivity lists the avatars linked to the stored userId.
 * TryOnActivity shows the avatar, swaps in the ArAvatar picture for that avatar and the chosen
 * cloth, and handles the hanger and cart sheets, recreation, download and checkout. openTryOn
 * seeds two ArAvatar rows for avatar A1 and puts the avatar, clothes list and chosen cloth into
 * the SessionController singleton before starting the activity. Pictures are told apart by the
 * width over height of the shown drawable. The sheet helper idles the looper and finds a
 * DialogFragment by tag, giving null once it has been dismissed.
 */
package com.pelvedor.virtualdress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvedor.virtualdress.activities.AvatarActivity;
import com.pelvedor.virtualdress.activities.CartActivity;
import com.pelvedor.virtualdress.activities.TryOnActivity;
import com.pelvedor.virtualdress.controllers.SessionController;
import com.pelvedor.virtualdress.models.AvatarModel;
import com.pelvedor.virtualdress.models.ClothesModel;
import com.pelvedor.virtualdress.preferences.MyPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TryOnTest {
    private final SessionController session = SessionController.getInstance();

    @Before
    public void reset() {
        // Shared singleton state is cleared so earlier tests' texts and cart items do not leak in.
        session.setStringList(new ArrayList<>());
        session.clearCart();
    }

    @Test
    public void avatarsOfTheUserOrTheEmptyState() throws Exception {
        Backend.purge("Avatar", "UsersAvatar");
        String avatar = Backend.create("Avatar", new JSONObject().put("title", "Mia").put("image", Backend.file("mia.png")));
        Backend.create("UsersAvatar", new JSONObject().put("userId", "user1").put("avatarId", Backend.pointer("Avatar", avatar)));
        MyPreferences preferences = new MyPreferences(RuntimeEnvironment.getApplication());

        // user9 has no UsersAvatar link, so the empty-state layout is expected.
        preferences.saveStringInPrefrence("userId", "user9");
        AvatarActivity none = Robolectric.buildActivity(AvatarActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        Backend.await(() -> none.findViewById(R.id.noRecordLO).getVisibility() == View.VISIBLE);

        preferences.saveStringInPrefrence("userId", "user1");
        // A refused avatar query also ends in the empty state rather than a list.
        Backend.refuse("UsersAvatar", "find");
        try {
            AvatarActivity refused = Robolectric.buildActivity(AvatarActivity.class).setup().get();
            ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
            Backend.await(() -> refused.findViewById(R.id.noRecordLO).getVisibility() == View.VISIBLE);
        } finally {
            Backend.refuse("UsersAvatar", null);
        }

        AvatarActivity activity = Robolectric.buildActivity(AvatarActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        RecyclerView gallery = activity.findViewById(R.id.galleryRV);
        Backend.await(() -> gallery.getChildCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.noRecordLO).getVisibility());
        gallery.getChildAt(0).performClick();
        assertEquals("Mia", session.getAvatarModel().getTitle());
        // The chosen model carries the id of the created Avatar row, which TryOnActivity uses as
        // avatarId for ArAvatar lookups.
        assertEquals(avatar, session.getAvatarModel().getObjectId());
        assertEquals(TryOnActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Width over height of what the view shows, which tells the test pictures apart. */
    static float ratio(ImageView view) {
        Drawable shown = view.getDrawable();
        // The ratio is rounded to the nearest 0.05 so exact comparisons work, and a missing
        // drawable gives 0, which matches no awaited value. For 20x40, 20*20/40 = 10 and 10/20 =
        // 0.5; for 80x40 the result is 2.
        return shown == null ? 0 : Math.round(20f * shown.getIntrinsicWidth() / shown.getIntrinsicHeight()) / 20f;
    }

    static float ratio(TryOnActivity activity) {
        return ratio((ImageView) activity.findViewById(R.id.arAvatarIV));
    }

    private static DialogFragment sheet(TryOnActivity activity, String tag) {
        // Idling first lets pending fragment transactions run, so a sheet just shown or dismissed
        // is found or missing.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private ActivityController<TryOnActivity> openTryOn() throws Exception {
        Backend.purge("ArAvatar");
        // The avatar image is 40x80 (0.5), the C1 picture 80x40 (2) and the C2 picture 60x60 (1),
        // so each stage shows a distinct ratio.
        Backend.create("ArAvatar", new JSONObject().put("avatarId", "A1").put("clothId", "C1").put("image", Backend.file("a1c1.png", 80, 40)));
        Backend.create("ArAvatar", new JSONObject().put("avatarId", "A1").put("clothId", "C2").put("image", Backend.file("a1c2.png", 60, 60)));
        AvatarModel avatar = new AvatarModel();
        avatar.setObjectId("A1");
        avatar.setTitle("Mia");
        avatar.setImage(Backend.local(40, 80));
        session.setAvatarModel(avatar);
        ArrayList<ClothesModel> clothes = new ArrayList<>();
        clothes.add(ListingTest.cloth("C1", "full", "female", 50));
        clothes.add(ListingTest.cloth("C2", "tops", "female", 20));
        session.setClothesList(clothes);
        session.setClothesModel(clothes.get(0));
        // Returns the controller instead of the activity so one test can recreate it.
        return Robolectric.buildActivity(TryOnActivity.class).setup();
    }

    @Test
    public void arImageReplacesAvatarAndHangerPickReloadsIt() throws Exception {
        TryOnActivity activity = openTryOn().get();
        assertEquals("@Mia", ((TextView) activity.findViewById(R.id.nameTV)).getText().toString());
        // The avatar shows first at 0.5 and is then replaced by the AR picture for C1 at 2.
        Backend.await(() -> ratio(activity) == 0.5f);
        Backend.await(() -> ratio(activity) == 2f);

        activity.findViewById(R.id.hangerIV).performClick();
        Fragment tops = sheet(activity, "hanger").getChildFragmentManager().getFragments().get(0);
        ((RecyclerView) tops.getView().findViewById(R.id.clothesRV)).getChildAt(1).performClick();
        assertNull(sheet(activity, "hanger"));
        assertEquals("C2", session.getClothesModel().getObjectId());
        Backend.await(() -> ratio(activity) == 1f);
    }

    @Test
    public void cartDialogFirstThenDirectAddsCountedOnTheBadge() throws Exception {
        TryOnActivity activity = openTryOn().get();
        TextView badge = activity.findViewById(R.id.countTv);
        // The badge stays hidden while the cart is empty.
        assertEquals(View.GONE, badge.getVisibility());

        activity.findViewById(R.id.addCartIV).performClick();
        // The first add opens the cart sheet instead of adding straight away.
        View button = sheet(activity, "cart").getView().findViewById(R.id.tryBtn);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals("Add to Cart", ((TextView) button).getText().toString());
        button.performClick();
        assertNull(sheet(activity, "cart"));
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Later adds skip the sheet and only raise the count.
        activity.findViewById(R.id.addCartIV).performClick();
        assertNull(sheet(activity, "cart"));
        assertEquals("2", badge.getText().toString());

        // The info icon reopens the same sheet, which now says the outfit is already in the cart.
        activity.findViewById(R.id.infoIV).performClick();
        assertEquals("Already added to Cart",
                ((TextView) sheet(activity, "cart").getView().findViewById(R.id.tryBtn)).getText().toString());
    }

    @Test
    public void turningTheScreenWithASheetOpenKeepsTheTryOn() throws Exception {
        ActivityController<TryOnActivity> controller = openTryOn();
        controller.get().findViewById(R.id.hangerIV).performClick();
        controller.get().findViewById(R.id.addCartIV).performClick();
        ShadowLooper.idleMainLooper();
        // Recreating with sheets open must leave a working activity whose add button still opens a
        // cart sheet.
        controller.recreate();
        controller.get().findViewById(R.id.addCartIV).performClick();
        assertEquals("Add to Cart", ((TextView) sheet(controller.get(), "cart").getView().findViewById(R.id.tryBtn)).getText().toString());
    }

    @Test
    public void downloadSavesToGalleryAndCheckoutTakesOnlyThisOutfit() throws Exception {
        TryOnActivity activity = openTryOn().get();
        // The cart holds one item added for C1, and the current cloth then becomes C2. Checkout
        // below leaves a single C2 entry, so it takes only the outfit now shown.
        session.addItemToCart(false);
        session.setClothesModel(ListingTest.cloth("C2", "tops", "female", 20));

        activity.findViewById(R.id.downloadIV).performClick();
        assertEquals("Photo save successfully.", ShadowToast.getTextOfLatestToast());
        // The picture is saved through a MediaStore insert into Pictures/VirtualDress/.
        ShadowContentResolver.InsertStatement saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
        assertEquals("Pictures/VirtualDress/", saved.getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));

        activity.findViewById(R.id.checkoutIV).performClick();
        assertEquals(1, session.getCartList().size());
        assertEquals("C2", session.getCartList().get(0).getClothesModel().getObjectId());
        assertEquals(CartActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
