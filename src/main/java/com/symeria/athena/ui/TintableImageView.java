package com.symeria.athena.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.symeria.athena.R;

/**
 * <color-selector xmlns:android="http://schemas.android.com/apk/res/android">
 * <item
 * android:color="@color/white"
 * android:state_activated="true"/>
 * <item
 * android:color="@color/colorPrimary"
 * android:state_focused="true"/>
 * <item
 * android:color="@color/colorPrimary"
 * android:state_pressed="true"/>
 * <item
 * android:color="@color/sub_text_color"
 * android:state_enabled="false"/>
 * <item
 * android:color="@color/color_text_primary"/>
 * </color-selector>
 */
public class TintableImageView extends AppCompatImageView {

    /**
     * The colours come from the tintColorState attribute or from setColorFilter(ColorStateList).
     * Null means no tint is managed.
     */
    private ColorStateList tintColors;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readTintAttributes(context, attrs, defStyleAttr);
    }

    private void readTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyleAttr, 0);
        tintColors = a.getColorStateList(R.styleable.TintableImageView_tintColorState);
        a.recycle();
        if (tintColors != null) applyTint();
    }

    /**
     * The tint is reapplied on each drawable state change, but only for a stateful list. A
     * non-stateful list is applied once, when read from the attributes or set.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintColors != null && tintColors.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        // 0, a fully transparent colour, is the fallback when no state matches.
        setColorFilter(tintColors.getColorForState(getDrawableState(), 0));
    }

    /**
     * The list is stored so later state changes recolour the image, and the colour for the current
     * state is applied at once.
     */
    public void setColorFilter(ColorStateList colorStateList) {
        tintColors = colorStateList;
        super.setColorFilter(colorStateList.getColorForState(getDrawableState(), 0));
    }
}
