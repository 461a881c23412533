/*
 * Keeps an EditText's hint shown by this TextInputLayout. addView remembers the hint an EditText
 * child carries when it is added. The first onDraw after layout clears the layout's hint and sets
 * it again, using the EditText's own hint if that is non-empty and the remembered one otherwise.
 * hintApplied limits this to once per view.
 */
package com.symeria.mojodroid.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * Re-applies the child EditText's hint once the layout has been laid out.
 */
public class TextInputLayoutFixed extends TextInputLayout {

    private boolean hintApplied;
    private CharSequence savedHint;

    public TextInputLayoutFixed(final Context context) {
        super(context);
    }

    public TextInputLayoutFixed(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
        if (child instanceof EditText) {
            // The hint is read before super.addView runs, so it is the hint the child had when it
            // arrived.
            savedHint = ((EditText) child).getHint();
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onDraw(final Canvas c) {
        super.onDraw(c);

        if (!hintApplied && ViewCompat.isLaidOut(this)) {
            setHint(null);
            final CharSequence childEditTextHint = getEditText().getHint();
            if (childEditTextHint != null && childEditTextHint.length() > 0) {
                // prefer the EditText's own hint when it has one
                savedHint = childEditTextHint;
            }
            setHint(savedHint);
            hintApplied = true;
        }
    }

}
