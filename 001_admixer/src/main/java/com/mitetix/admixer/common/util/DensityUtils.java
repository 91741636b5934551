/*
 * Converts between dp and pixels using the display density, reads the screen width, and derives
 * darker or brighter colors and a luminance value from packed color ints.
 */
package com.mitetix.admixer.common.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public abstract class DensityUtils
{
    public static int dpToPx(Context context, float dp)
    {
        // The result is truncated, not rounded: 10 dp at density 2.75 is 27.5, returned as 27.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    public static float pxToDp(Context context, int px)
   {
    // No rounding here either; 27 px at density 2.75 gives about 9.82 dp.
    final float scale = context.getResources().getDisplayMetrics().density;
    return (px / scale);
   }

    /**
     * With hasOrientation true the shorter side is returned in landscape, so a 2400x1080 display
     * gives 1080; with false the current width is returned as is.
     */
    public static int getScreenWidth(Context context, boolean hasOrientation)
    {
        int result = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // Display.getSize needs API 13, one above HONEYCOMB_MR1; older releases use getWidth and
        // getHeight with the same rule.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            if (hasOrientation && width > height)
            {
                result = height;   // horizontal
            }
            else
            {
                result = width;    // vertical
            }
        }
        else
        {
            int width = display.getWidth();
            int height = display.getHeight();

            if (hasOrientation && width > height)
            {
                result = height;   // horizontal
            }
            else
            {
                result = width;    // vertical
            }
        }

        return result;
    }


    public static int getScreenWidth(Context context)
    {
        return getScreenWidth(context, false);
    }


    /**
     * Multiplies the HSV value by factor and caps it at 1. A factor below 1 darkens, and one
     * above 1 brightens, e.g. 0.8 × 0.5 = 0.4.
     */
    public static int darkenColor(int color, float factor)
    {
        float[] hsvColor = new float[3];

        Color.colorToHSV(color, hsvColor);
        // Only the value channel changes, so hue and saturation are kept; HSVToColor builds an
        // opaque color, so any alpha in the input is dropped.
        hsvColor[2] *= factor;

        if (hsvColor[2] > 1f)
        {
            hsvColor[2] = 1f;
        }

        return Color.HSVToColor(hsvColor);
    }


    /**
     * Alpha is ignored; white gives 0.3 + 0.59 + 0.11 = 1.0, black 0 and pure green 0.59, so
     * results lie between 0 and 1.
     */
    public static float getColorLuminance(int color)
    {
        // weighted sum of the RGB channels
        return (float) (Color.red(color) / 255.0 * 0.3 + Color.green(color) / 255.0 * 0.59 +
                Color.blue(color) / 255.0 * 0.11);
    }

}
