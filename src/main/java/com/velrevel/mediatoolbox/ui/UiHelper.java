/*
 * Static UI helpers: one switches any view between normal and grayscale rendering, the other shows
 * a short dialog saying only one job runs at a time.
 */
package com.velrevel.mediatoolbox.ui;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

public class UiHelper {

    public static void setGrayscale(View target, boolean status) {
        if (status) {
            // setting grayscale to target
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns every color into its gray level; drawing the view through a
            // hardware layer with this paint grays the view and all its children.
            matrix.setSaturation(0f);
            final Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            target.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        } else {
            // reset layer type back to default
            target.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }


    /**
     * The context must be able to host a dialog, such as an activity.
     */
    public static void showOneJobDialog(Context context) {
        new MaterialDialog.Builder(context)
                .title("Job")
                .content("Currently support one job a time")
                .positiveText(android.R.string.ok)
                .show();
    }



}
