/*
 * Checks the store listing and the outfit details screen against outfits placed in the shared
 * SessionController. cloth builds a ClothesModel whose objectId and title are both the given
 * title, and CartTest and MeasurementTest reuse it. page switches the ViewPager tab and returns
 * the current fragment's view, and tabs walks all four tabs through page to summarise what each
 * shows. openSheet and measure drive the measurement sheet opened from the details screen, with
 * measure returning the toast a tap produces.
 */
package com.pelvedor.virtualdress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.pelvedor.virtualdress.activities.DressDetailsActivity;
import com.pelvedor.virtualdress.activities.MeasurementActivity;
import com.pelvedor.virtualdress.activities.StoreListingActivity;
import com.pelvedor.virtualdress.controllers.SessionController;
import com.pelvedor.virtualdress.models.ClothesModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ListingTest {
    private final SessionController session = SessionController.getInstance();

    static ClothesModel cloth(String title, String type, String gender, int price) {
        ClothesModel model = new ClothesModel();
        model.setObjectId(title);
        model.setTitle(title);
        model.setType(type);
        model.setGender(gender);
        model.setPrice(price);
        return model;
    }

    private static View page(StoreListingActivity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(tab);
        // Runs the main looper so the tab switch settles before the current fragment is looked up.
        ShadowLooper.idleMainLooper();
        // Neighbouring pages stay attached to a ViewPager, so the filter also requires the
        // user-visible hint and takes the first fragment that passes both checks.
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.isVisible() && f.getUserVisibleHint()).findFirst().get().getView();
    }

    /** Items shown on each tab (All, Full, Bottoms, Tops), or -1 where the not-found text shows alone. */
    private static String tabs(StoreListingActivity activity) {
        StringBuilder shown = new StringBuilder();
        for (int tab = 0; tab < 4; tab++) {
            View page = page(activity, tab);
            RecyclerView list = page.findViewById(R.id.clothesRV);
            // A tab counts as empty when its not-found text is visible, and then its list must
            // also hold no items.
            boolean empty = page.findViewById(R.id.listNotFoundTV).getVisibility() == View.VISIBLE;
            if (empty) assertEquals(0, list.getAdapter().getItemCount());
            // Counts are joined with spaces and none follows the fourth tab, giving for example "3
            // 1 2 -1".
            shown.append(empty ? -1 : list.getAdapter().getItemCount()).append(tab < 3 ? " " : "");
        }
        return shown.toString();
    }

    @Test
    public void tabsFilterByTypeAndGenderCycles() {
        ArrayList<ClothesModel> clothes = new ArrayList<>();
        clothes.add(cloth("Red Dress", "full", "female", 50));
        clothes.add(cloth("Jeans", "bottoms", "male", 30));
        clothes.add(cloth("Skirt", "bottoms", "female", 25));
        session.setClothesList(clothes);
        ActivityController<StoreListingActivity> controller = Robolectric.buildActivity(StoreListingActivity.class).setup();
        StoreListingActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals("All", pager.getAdapter().getPageTitle(0));
        assertEquals("Tops", pager.getAdapter().getPageTitle(3));

        // All three outfits on All, the dress on Full, the jeans and skirt on Bottoms, and no
        // tops.
        assertEquals("3 1 2 -1", tabs(activity));
        page(activity, 1); // the Full page is on screen when the filter empties it
        activity.findViewById(R.id.genderIV).performClick();
        // First gender tap: only the male jeans remain, so All and Bottoms show 1 and Full joins
        // Tops as empty.
        assertEquals("1 -1 1 -1", tabs(activity));
        activity.findViewById(R.id.genderIV).performClick();
        // Second tap: only the female outfits, the dress and the skirt, giving 2 on All and 1 each
        // on Full and Bottoms.
        assertEquals("2 1 1 -1", tabs(activity));
        activity.findViewById(R.id.genderIV).performClick();
        // A third tap returns to all outfits, so the filter cycles through three states.
        assertEquals("3 1 2 -1", tabs(activity));

        // After recreation the listing again shows all three outfits on their tabs.
        activity = controller.recreate().get();
        assertEquals("3 1 2 -1", tabs(activity));
        RecyclerView list = page(activity, 2).findViewById(R.id.clothesRV);
        // The first row on Bottoms is the jeans, the first bottoms outfit in the session list;
        // tapping it sets it as the session outfit and opens the details screen.
        list.getChildAt(0).performClick();
        assertEquals("Jeans", session.getClothesModel().getTitle());
        assertEquals(DressDetailsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private Dialog openSheet(DressDetailsActivity activity) {
        activity.findViewById(R.id.measureBtn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String measure(Dialog sheet, boolean us, String height, String weight, int feet, int inch) {
        ((RadioButton) sheet.findViewById(us ? R.id.rbUs : R.id.rbMetric)).setChecked(true);
        ((EditText) sheet.findViewById(R.id.etHeight)).setText(height);
        ((EditText) sheet.findViewById(us ? R.id.etWeightLbs : R.id.etWeight)).setText(weight);
        ((Spinner) sheet.findViewById(R.id.spFeet)).setSelection(feet);
        ((Spinner) sheet.findViewById(R.id.spInch)).setSelection(inch);
        // Clearing toasts first lets a null result mean that the tap showed no toast, as when the
        // input is accepted.
        ShadowToast.reset();
        sheet.findViewById(R.id.btnMeasureMe).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void detailsShowDiscountPriceAndSheetChecksInput() {
        ClothesModel dress = cloth("Red Dress", "full", "female", 50);
        dress.setDescription("A red dress");
        dress.setDiscountPrice(40);
        dress.setDiscount(true);
        session.setClothesModel(dress);
        DressDetailsActivity activity = Robolectric.buildActivity(DressDetailsActivity.class).setup().get();
        assertEquals("Red Dress", ((TextView) activity.findViewById(R.id.titleTV)).getText().toString());
        assertEquals("A red dress", ((TextView) activity.findViewById(R.id.descriptionTV)).getText().toString());
        // The details screen shows the discount price of 40 rather than the list price of 50.
        assertEquals("$40", ((TextView) activity.findViewById(R.id.priceTV)).getText().toString());
        // The AR button only shows an informational dialog.
        activity.findViewById(R.id.arIV).performClick();
        assertEquals("Dynamic Realtime Augmentation Coming Soon.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Dialog sheet = openSheet(activity);
        // With the metric option at start, the sheet shows the height field and hides the feet and
        // inch layout; checking the US option swaps them, as checked further down.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.inputHeight).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.loHeight).getVisibility());
        assertEquals("Please enter your height in cm", measure(sheet, false, "", "70", 0, 0));
        // Height must be given and at least 140 cm, so 139 is refused.
        assertEquals("Height should not be less than 140 cm", measure(sheet, false, "139", "70", 0, 0));
        assertEquals("Please enter your weight in kg", measure(sheet, false, "170", "", 0, 0));
        // Weight must be given and at least 40 kg, so 39 is refused.
        assertEquals("Weight should not be less than 40 kg", measure(sheet, false, "170", "39", 0, 0));
        // In US mode spinner positions 0 and 6 are refused as below 4' 7", even with a weight of
        // 150 lbs that is accepted elsewhere.
        assertEquals("Height should not be less than 4' 7\"", measure(sheet, true, "", "150", 0, 6));
        assertEquals(View.GONE, sheet.findViewById(R.id.inputHeight).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.loHeight).getVisibility());
        assertEquals("Please enter your weight in lbs", measure(sheet, true, "", "", 1, 7));
        // US weight must be at least 88 lbs, so 87 is refused.
        assertEquals("Weight should not be less than 88 lbs", measure(sheet, true, "", "87", 1, 7));
        // No refused input may open the next screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void validMeasurementsAreKeptAndOpenMeasurement() {
        session.setClothesModel(cloth("Red Dress", "full", "female", 50));
        DressDetailsActivity activity = Robolectric.buildActivity(DressDetailsActivity.class).setup().get();
        Dialog sheet = openSheet(activity);
        ((RadioButton) sheet.findViewById(R.id.rbFemale)).setChecked(true);
        // 170 cm and 70 kg are accepted: no toast appears and the session keeps both values as
        // entered.
        assertEquals(null, measure(sheet, false, "170", "70", 0, 0));
        assertEquals(170, session.getEnteredHeight());
        assertEquals(70, session.getEnteredWeight());
        assertEquals("female", session.getGender());
        // The metric input is also kept in US terms: 170 cm is about 66.93 in and is expected as 5
        // ft 6 in, and 70 kg is about 154.32 lbs, expected as 154.3.
        assertEquals(5, session.getTempMeasurement().getFeet());
        assertEquals(6, session.getTempMeasurement().getInch());
        assertEquals(154.3, session.getTempMeasurement().getWeight(), 0);
        assertEquals(MeasurementActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        sheet = openSheet(activity);
        ((RadioButton) sheet.findViewById(R.id.rbMale)).setChecked(true);
        // US input at spinner positions 1 and 7 with 150 lbs is accepted; the session then holds
        // 170 and 68 as metric values, 150 lbs being about 68.04 kg.
        assertEquals(null, measure(sheet, true, "", "150", 1, 7));
        assertEquals(170, session.getEnteredHeight());
        assertEquals(68, session.getEnteredWeight());
        assertEquals("male", session.getGender());
        // The pounds are kept unchanged as 150.0.
        assertEquals(150.0, session.getTempMeasurement().getWeight(), 0);
        assertEquals(MeasurementActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
