/*
 * Shared helpers for screens: an email check, a one-button alert that can finish the activity or
 * restart at MainActivity, filtering clothes by type, hiding the keyboard, mapping a measurement
 * to a size label, filling views with text from the session's string list, and dp-to-pixel
 * conversion. A single instance is created lazily. On that first call, getInstance also stores the
 * SessionController instance in a static field, which setText and getString read from.
 */
package com.pelvedor.virtualdress.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvedor.virtualdress.R;
import com.pelvedor.virtualdress.activities.MainActivity;
import com.pelvedor.virtualdress.controllers.SessionController;
import com.pelvedor.virtualdress.models.ClothesModel;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    private static Utils utils;
    /**
     * Assigned only inside getInstance, and setText and getString need it in order to read the
     * string list.
     */
    private static SessionController sessionController;

    public Utils() {
    }

    public static Utils getInstance() {
        if (utils == null) {
            utils = new Utils();
            sessionController = SessionController.getInstance();
        }
        return utils;
    }

    public boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The dialog cannot be cancelled, so only its single button closes it. An empty title falls
     * back to the app name. When either flag is set, context must be an Activity, because the
     * click handler casts it. If both flags are true, startNewActivity takes precedence.
     */
    public void singleDialog(final Context context, String title, String msg, final boolean finishActivity,
                             final boolean startNewActivity, String ok) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);

        if (title.isEmpty()) {
            builder.setTitle(context.getString(R.string.app_name));
        } else {
            builder.setTitle(title);
        }
        builder.setMessage(msg);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Starts MainActivity, then finishAffinity closes this activity and the activities
                // below it in the task that share its affinity.
                if (startNewActivity) {
                    ((Activity) context).startActivity(new Intent(context, MainActivity.class));
                    ((Activity) context).finishAffinity();
                } else if (finishActivity) {
                    ((Activity) context).finish();
                }
            }
        }).show();
    }

    /**
     * A filter of "all", in any letter case, returns the input list itself rather than a copy.
     * Otherwise the method builds a new list, in input order, of the items whose type equals the
     * filter ignoring case, so "Top" keeps items typed "top" and "TOP". An item with a null type
     * throws.
     */
    public ArrayList<ClothesModel> filterClothes(ArrayList<ClothesModel> clothes, String filter) {
        if (filter.equalsIgnoreCase("all")) {
            return clothes;
        } else {
            ArrayList<ClothesModel> list = new ArrayList<>();
            for (int i = 0; i < clothes.size(); i++) {
                if (clothes.get(i).getType().equalsIgnoreCase(filter)) {
                    list.add(clothes.get(i));
                }
            }
            return list;
        }
    }

    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Maps a measurement to a size label. Each range is open below and closed above: for the full
     * filter, 36 gives "S" and 36.5 gives "M". Full and top use the same ranges, 24 to 52; bottom
     * uses 26 to 50. Values outside the ranges, or an unknown filter, give "NaN". A null waist
     * throws on unboxing.
     */
    public String getClothSize(Context c, Double waist, String filter) {
        // Each filter is compared, ignoring case, with a string resource, so the accepted filter
        // names come from the app's resources.
        if (filter.equalsIgnoreCase(c.getString(R.string.full_filter))) {
            if (waist > 24 && waist <= 34) {
                return "XS";
            } else if (waist > 34 && waist <= 36) {
                return "S";
            } else if (waist > 36 && waist <= 38) {
                return "M";
            } else if (waist > 38 && waist <= 40) {
                return "L";
            } else if (waist > 40 && waist <= 42) {
                return "XL";
            } else if (waist > 42 && waist <= 52) {
                return "XXL";
            } else {
                return "NaN";
            }
        } else if (filter.equalsIgnoreCase(c.getString(R.string.bottom_filter))) {

            if (waist > 26 && waist <= 28) {
                return "XS";
            } else if (waist > 28 && waist <= 31) {
                return "S";
            } else if (waist > 31 && waist <= 34) {
                return "M";
            } else if (waist > 34 && waist <= 37) {
                return "L";
            } else if (waist > 37 && waist <= 40) {
                return "XL";
            } else if (waist > 40 && waist <= 50) {
                return "XXL";
            } else {
                return "NaN";
            }
        } else if (filter.equalsIgnoreCase(c.getString(R.string.top_filter))) {
            // This branch has no else, so a top value outside 24 to 52 falls through to the final
            // "NaN" return. A filter that matches none of the three branches ends there as well.
            if (waist > 24 && waist <= 34) {
                return "XS";
            } else if (waist > 34 && waist <= 36) {
                return "S";
            } else if (waist > 36 && waist <= 38) {
                return "M";
            } else if (waist > 38 && waist <= 40) {
                return "L";
            } else if (waist > 40 && waist <= 42) {
                return "XL";
            } else if (waist > 42 && waist <= 52) {
                return "XXL";
            }
        }
        return "NaN";
    }

    /**
     * For each view with a non-empty tag, the first string entry whose componentName equals the
     * tag supplies that view's "text". EditText and Button are TextView subclasses, so every
     * branch ends in TextView.setText. A view that is not a TextView is matched but left
     * unchanged. Every entry must have a componentName, because its value is dereferenced.
     */
    public void setText(View... views) {
        List<ParseObject> stringList = sessionController.getStringList();

        if (stringList != null && !stringList.isEmpty()) {
            for (int i = 0; i < views.length; i++) {
                if (views[i].getTag() != null && !views[i].getTag().toString().isEmpty()) {
                    for (int j = 0; j < stringList.size(); j++) {
                        if (stringList.get(j).getString("componentName").equals(views[i].getTag().toString())) {
                            if (views[i] instanceof EditText) {
                                ((EditText) views[i]).setText(stringList.get(j).getString("text"));
                            } else if (views[i] instanceof Button) {
                                ((Button) views[i]).setText(stringList.get(j).getString("text"));
                            } else if (views[i] instanceof TextView) {
                                ((TextView) views[i]).setText(stringList.get(j).getString("text"));
                            }
                            // Stops at the first match, so later entries with the same
                            // componentName are ignored.
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Runs the same lookup as setText for a single name, and returns "" when the list is null,
     * empty or has no match.
     */
    public String getString(String componentName) {
        List<ParseObject> stringList = sessionController.getStringList();
        if (stringList != null && !stringList.isEmpty()) {
            for (int j = 0; j < stringList.size(); j++) {
                if (stringList.get(j).getString("componentName").equals(componentName)) {
                    return stringList.get(j).getString("text");
                }
            }
        }
        return "";
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline. The float cast keeps the fraction, so 240
     * dpi gives a factor of 1.5 rather than 1, and 10 dp becomes 15 px.
     */
    public float convertDpToPixel(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

}
