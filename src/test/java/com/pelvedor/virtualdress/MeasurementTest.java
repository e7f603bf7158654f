/*
 * Checks the measurement screen for a male user entered as 5 ft 7 in, 145.5 lbs and 66 kg: the
 * values it computes, the MeasurementRule row it saves, and how a stored rule and ClothSizing rows
 * decide the size. enteredValues empties both server classes and sets the entered values in the
 * shared session before each test. open then sets an empty measurement and an outfit of the given
 * type, builds the screen and waits until the size has been filled in.
 */
package com.pelvedor.virtualdress;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.pelvedor.virtualdress.activities.AvatarActivity;
import com.pelvedor.virtualdress.activities.MeasurementActivity;
import com.pelvedor.virtualdress.controllers.SessionController;
import com.pelvedor.virtualdress.models.MeasurementModel;
import com.pelvedor.virtualdress.models.TempMeasurement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
    private final SessionController session = SessionController.getInstance();

    @Before
    public void enteredValues() throws Exception {
        // Empty classes make each test's server lookups depend only on the rows it creates.
        Backend.purge("MeasurementRule", "ClothSizing");
        session.setEnteredWeight(66);
        session.setGender("male");
        TempMeasurement entered = new TempMeasurement();
        entered.setFeet(5);
        entered.setInch(7);
        entered.setWeight(145.5);
        session.setTempMeasurement(entered);
    }

    private MeasurementActivity open(String type) throws Exception {
        session.setMeasurementModel(new MeasurementModel());
        session.setClothesModel(ListingTest.cloth("Outfit", type, "male", 20));
        MeasurementActivity activity = Robolectric.buildActivity(MeasurementActivity.class).setup().get();
        // The size text is the signal that the server lookups have come back.
        Backend.await(() -> text(activity, R.id.sizeTV).length() > 0);
        return activity;
    }

    private static String text(MeasurementActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void computedFromWeightAndSavedAsNewRule() throws Exception {
        MeasurementActivity activity = open("full");
        // With no stored rule these values come from the entered data, and with no sizing rows the
        // test expects XS.
        assertEquals("31.81 in", text(activity, R.id.waistTV));
        assertEquals("21.26 in", text(activity, R.id.armTV));
        assertEquals("34.76 in", text(activity, R.id.chestTV));
        assertEquals("15.75 in", text(activity, R.id.neckTV));
        assertEquals("XS", text(activity, R.id.sizeTV));

        // The saved rule is looked up by the entered feet, inch and pounds, with the gender
        // written capitalised.
        JSONObject where = new JSONObject().put("feet", 5).put("inch", 7).put("weight", 145.5).put("gender", "Male");
        // Saving happens in the background, so the test polls the server until exactly one
        // matching row exists.
        Backend.await(() -> {
            try {
                return Backend.find("MeasurementRule", where).length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject rule = Backend.find("MeasurementRule", where).getJSONObject(0);
        assertEquals(31.81, rule.getDouble("waist"), 0);
        assertEquals(15.75, rule.getDouble("neck"), 0);

        activity.findViewById(R.id.tryBtn).performClick();
        assertEquals(AvatarActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedRuleOverridesAndSizingRowsDecide() throws Exception {
        Backend.create("MeasurementRule", new JSONObject().put("feet", 5).put("inch", 7).put("weight", 145.5)
                .put("gender", "Male").put("waist", 30).put("arm", 20).put("chest", 36).put("neck", 15.5));
        // Each sizing row gives a size for one outfit type between a minimum and a maximum value.
        Backend.create("ClothSizing", new JSONObject().put("type", "tops").put("size", "M").put("minValue", 15).put("maxValue", 16));
        Backend.create("ClothSizing", new JSONObject().put("type", "full").put("size", "L").put("minValue", 29).put("maxValue", 31));
        Backend.create("ClothSizing", new JSONObject().put("type", "bottoms").put("size", "S").put("minValue", 31).put("maxValue", 33));

        MeasurementActivity tops = open("tops");
        // The stored rule's values replace the computed ones.
        assertEquals("30.0 in", text(tops, R.id.waistTV));
        assertEquals("15.5 in", text(tops, R.id.neckTV));
        // Tops: of the stored values 30, 20, 36 and 15.5, only 15.5 falls in 15 to 16, giving M.
        assertEquals("M", text(tops, R.id.sizeTV));
        // Full: only 30 falls in 29 to 31, giving L.
        assertEquals("L", text(open("full"), R.id.sizeTV));
        // Bottoms: no stored value falls in 31 to 33, and the size shows NaN.
        assertEquals("NaN", text(open("bottoms"), R.id.sizeTV));
        JSONArray rules = Backend.find("MeasurementRule", new JSONObject());
        // After three opens the stored rule is still the only one, so a matching rule is not saved
        // again.
        assertEquals(1, rules.length());
    }
}
