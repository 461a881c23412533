/*
 * Plain holder that pairs a drawable resource with a header text and a sub text.
 */
package com.symeria.mojodroid.data.model;

import android.support.annotation.DrawableRes;

public class MediaMetadata {
    @DrawableRes
    public int imageRes;
    public String headerText;
    public String subText;
}
