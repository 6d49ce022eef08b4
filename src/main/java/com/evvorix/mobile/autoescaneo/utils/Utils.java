/*
 * Shows three variants of a modal message dialog and offers two small conversions. Each dialog
 * method builds the same centred black 18-size TextView with a typeface loaded from the
 * HelveticaNeueItalic.ttf asset, sets it as the custom view of a holo-light AlertDialog, and shows
 * it at once. The variants differ in their buttons, in whether they can be cancelled and in
 * whether confirming finishes the Activity. convertDpToPixel and customFormat are stateless
 * helpers.
 */
package com.evvorix.mobile.autoescaneo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.R;

import java.text.DecimalFormat;

public class Utils {
    /**
     * Not cancelable, so the back key does not dismiss it; the yes button finishes the calling
     * Activity and the no button just closes the dialog. Appending "" turns a null message into
     * the text "null".
     */
    public static void popUpPreventQuit(final Activity current,
                                        String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(current,
                AlertDialog.THEME_HOLO_LIGHT);

        TextView myMsg = new TextView(current);
        myMsg.setText(message + "");
        myMsg.setGravity(Gravity.CENTER);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setTextSize(18);
        // The font is loaded from the assets again on every call, so the asset must be present in
        // the app package.
        Typeface typeface = Typeface.createFromAsset(current.getAssets(),
                "HelveticaNeueItalic.ttf");
        myMsg.setTypeface(typeface, Typeface.NORMAL);
        myMsg.setPadding(20, 20, 20, 20);
        builder.setView(myMsg);
        builder.setCancelable(false)
                .setPositiveButton(current.getString(R.string.modal_btn_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                                current.finish();
                            }
                        })
                .setNegativeButton(current.getString(R.string.modal_btn_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Takes any Context, not just an Activity, and stays cancelable, so the back key also
     * dismisses it; the OK button only closes it.
     */
    public static void popUpAlertMsg(final Context current,
                                      String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(current,
                AlertDialog.THEME_HOLO_LIGHT);

        TextView myMsg = new TextView(current);
        myMsg.setText(message);
        myMsg.setGravity(Gravity.CENTER);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setTextSize(18);
        Typeface typeface = Typeface.createFromAsset(current.getAssets(),
                "HelveticaNeueItalic.ttf");
        myMsg.setTypeface(typeface, Typeface.NORMAL);
        myMsg.setPadding(20, 20, 20, 20);
        builder.setView(myMsg)
                .setPositiveButton(current.getString(R.string.modal_btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Not cancelable and with a single yes button that finishes the Activity, so the only way out
     * of this dialog also closes the screen.
     */
    public static void popUpAlertQuit(final Activity current,
                                      String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(current,
                AlertDialog.THEME_HOLO_LIGHT);

        TextView myMsg = new TextView(current);
        myMsg.setText(message + "");
        myMsg.setGravity(Gravity.CENTER);
        myMsg.setTextColor(Color.BLACK);
        myMsg.setTextSize(18);
        Typeface typeface = Typeface.createFromAsset(current.getAssets(),
                "HelveticaNeueItalic.ttf");
        myMsg.setTypeface(typeface, Typeface.NORMAL);
        myMsg.setPadding(20, 20, 20, 20);
        builder.setCancelable(false);
        builder.setView(myMsg)
                .setPositiveButton(current.getString(R.string.modal_btn_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                                current.finish();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline; the float cast keeps the ratio
        // fractional, so 240 dpi gives 1.5 rather than 1. For example, 10 dp at 480 dpi is 30 px.
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        // The cast truncates, so 1.5 dp at 240 dpi is 2.25 and returns 2.
        return (int) px;
    }

    public static String customFormat(String pattern, double value) {
        // A new DecimalFormat per call, using the default locale's symbols: pattern "0.00" with
        // 3.14159 gives "3.14", or "3,14" where the comma is the decimal separator.
        return new DecimalFormat(pattern).format(value);
    }
}
