/*
 * Loads drawables and tints them, tints menu icons, derives a darker shade from a hex color,
 * formats color ints as hex and computes text sizes. Every tinting path mutates the drawable,
 * wraps it with DrawableCompat and sets the tint on the wrapper. The ID-based overloads load
 * through getDrawable first. The shade and format helpers work on "#RRGGBB" strings and share no
 * state.
 */
package com.symeria.athena.utils;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.MenuItem;

public class ResourceUtil {

    public static Drawable getDrawable(@NonNull Resources resources, @DrawableRes int drawableID) {
        // When ApiUtil.supportsLollipop() is true, this uses the overload that takes a theme,
        // passed as null here. Otherwise it uses the one-argument form.
        return ApiUtil.supportsLollipop() ? resources.getDrawable(drawableID, null)
                : resources.getDrawable(drawableID);
    }

    /**
     * @param resources a Resources instance for the application's package
     * @param drawableID the unique identifier for the drawable resource
     * @param tintColorID the color resource to use for tinting this drawable
     * @return a drawable object associated with a particular resource ID
     */
    public static Drawable getDrawableTinted(@NonNull Resources resources,
                                             @DrawableRes int drawableID, @ColorRes int tintColorID) {
        Drawable drawable = getDrawable(resources, drawableID);
        if (drawable != null) {
            drawable.mutate(); // in order not to recolor all the icons instances else from that moment when color changed to ex. white, all the buttons icon on the app will stay white
            // wrap may return a different object, so the tint is set on the wrapper and the caller
            // gets the wrapper rather than the original.
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, resources.getColor(tintColorID));
        }
        return drawable;
    }

    /**
     * @param resources a Resources instance for the application's package
     * @param drawableID the unique identifier for the drawable resource
     * @param tintColor the color string to use for tinting this drawable, black when empty
     * @return a drawable object associated with a particular resource ID
     */
    public static Drawable getDrawableTinted(@NonNull Resources resources,
                                             @DrawableRes int drawableID, String tintColor) {
        Drawable drawable = getDrawable(resources, drawableID);
        if (drawable != null) {
            drawable.mutate(); // in order not to recolor all the icons instances else from that moment when color changed to ex. white, all the buttons icon on the app will stay white
            drawable = DrawableCompat.wrap(drawable);
            // Empty or null text gives black. Any other text goes to Color.parseColor, which
            // throws IllegalArgumentException for a string it cannot parse.
            DrawableCompat.setTint(drawable,
                    TextUtils.isEmpty(tintColor) ? Color.BLACK : Color.parseColor(tintColor));
        }
        return drawable;
    }

    /**
     * @param resources a Resources instance for the application's package
     * @param drawable an object to build the drawable
     * @param tintColorID the color resource to use for tinting this drawable
     * @return a drawable object
     */
    public static Drawable getDrawableTinted(@NonNull Resources resources, @NonNull Drawable drawable,
                                             @ColorRes int tintColorID) {
        // The drawable passed in is changed in place and returned wrapped, so callers should use
        // the return value.
        drawable.mutate(); // in order not to recolor all the icons instances else from that moment when color changed to ex. white, all the buttons icon on the app will stay white
        Drawable drawableTinted = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawableTinted, resources.getColor(tintColorID));
        return drawableTinted;
    }

    /**
     * @param resources a Resources instance for the application's package
     * @param drawableID the unique identifier for the drawable resource
     * @return a drawable
     */
    public static Drawable getDrawableTintedWhite(@NonNull Resources resources, @DrawableRes int drawableID) {
        // Tints with the platform white color resource.
        return getDrawableTinted(resources, drawableID, android.R.color.white);
    }

    /**
     * @param resources a Resources instance for the application's package
     * @param item the menu item whose icon is tinted
     * @param tintColorID the color resource to use for tinting this menu item
     */
    public static void tintMenuItem(@NonNull Resources resources, @NonNull MenuItem item, @ColorRes int tintColorID) {
        // Menu items without an icon are left unchanged.
        if (item.getIcon() != null) {
            item.setIcon(getDrawableTinted(resources, item.getIcon(), tintColorID));
        }
    }

    /**
     * @param resources a Resources instance for the application's package
     * @param item the menu item whose icon is tinted
     */
    public static void tintMenuItemWhite(@NonNull Resources resources, @NonNull MenuItem item) {
        tintMenuItem(resources, item, android.R.color.white);
    }

    /**
     * @param resources a Resources instance for the application's package
     * @param colorStringID the unique identifier for the String resource
     * @return a HEX string
     */
    public static String calculateColorShade(@NonNull Resources resources, @StringRes int colorStringID) {
        return calculateColorShade(resources.getString(colorStringID));
    }

    /**
     * @param hex provided as a Hex string input for the color to be shaded, represented by "hex"
     * @return the String setting for that desired color represented on a Hex String as a shade
     */
    public static String calculateColorShade(@NonNull String hex) {
        // The leading # is optional. The next six characters must be hex digits for red, green and
        // blue, anything after them is ignored, and a shorter string throws. An eight-digit
        // alpha-first string would be read as alpha, red and green.
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        String red = hex.substring(0,2);
        String green = hex.substring(2,4);
        String blue = hex.substring(4,6);
        int redR = Integer.parseInt(red, 16);
        // Each channel loses 20%, with the cut truncated to an int, and is then padded to two hex
        // digits. Example: "#FF8000" gives 255-51=204 (cc), 128-25=103 (67) and 0 ("0" padded to
        // "00"), so the result is "#cc6700" in lower case.
        String redDesired = Integer.toHexString(redR - (int) (redR * 0.2f));
        red = redDesired.length() < 2 ? "0" + redDesired : redDesired;
        int greenR = Integer.parseInt(green, 16);
        String greenDesired = Integer.toHexString(greenR - (int) (greenR * 0.2f));
        green = greenDesired.length() < 2 ? "0" + greenDesired : greenDesired;
        int blueR = Integer.parseInt(blue, 16);
        String blueDesired = Integer.toHexString(blueR - (int) (blueR * 0.2f));
        blue = blueDesired.length() < 2 ? "0" + blueDesired : blueDesired;
        return "#" + red + green + blue;
    }

    /**
     * @param color the result of packing the color channels in an ARGB-packed int
     * @return a Hex String
     */
    public static String getColorStringFromInt(@ColorInt int color) {
        // Masking drops the alpha byte, and %06X pads to six upper-case digits. Example:
        // 0x80FF0000 gives "#FF0000", and 0x000000FF gives "#0000FF".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * @param scaledDensity the base size to which the scale step is added
     * @param scale the text scale step, from 0 to 3
     * @return the base size increased by 12 for each scale step
     */
    public static float getTextSizeForScale(float scaledDensity, @IntRange(from = 0, to = 3) int scale) {
        // Each scale step adds 12 to the base size. Example: scale 2 with a base of 14 gives 38.
        return 12.0f * scale + scaledDensity;
    }
}
