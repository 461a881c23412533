/*
 * Text view that takes its typeface from a custom fontName attribute, an index passed to
 * FontCache. A view built in code without attributes keeps the default typeface.
 */
package com.symeria.athena.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.symeria.athena.R;
import com.symeria.athena.utils.FontCache;
import com.symeria.athena.utils.LogUtils;

public class AthenaTextView extends AppCompatTextView {

    public AthenaTextView(Context context) {
        super(context);
    }

    public AthenaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontAttributes(attrs, 0);
    }

    public AthenaTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFontAttributes(attrs, defStyleAttr);
    }

    private void applyFontAttributes(AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray customAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.AthenaTextView, defStyleAttr, 0);
            if (customAttributes != null) {
                try {
                    // The default of -1 means the attribute is absent, which leaves the inherited
                    // typeface in place.
                    int index = customAttributes.getInt(R.styleable.AthenaTextView_fontName, -1);
                    if (index != -1) {
                        Typeface font = FontCache.loadFont(getContext(), index);
                        setTypeface(font);
                    }
                } catch (Exception e) {
                    LogUtils.w("Unable to set font", e);
                }
                // recycle comes after the catch, so the TypedArray is released even when font
                // loading fails.
                customAttributes.recycle();
            }
        }
    }

}
