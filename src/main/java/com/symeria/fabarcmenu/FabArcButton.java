/*
 * A floating action button that fans out to a given point on an arc and back. setArcCoordinates
 * stores the target point and creates the four translation animators. getShowAnimSet and
 * getHideAnimSet then fill those animators with the current offset and add an alpha fade. Showing
 * makes the button visible when it starts, and hiding makes it GONE when it ends, so a hidden
 * child takes no space or touches.
 */
package com.symeria.fabarcmenu;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

public class FabArcButton extends FloatingActionButton {

    // variables to persist fab children arc coordinates
    private float arcCenterX;
    private float arcCenterY;

    /**
     * These four stay null until setArcCoordinates runs, so that call must come before either
     * getter. The 0f value is only a starting point, because the getters overwrite it.
     */
    private ObjectAnimator showTranslateX;
    private ObjectAnimator showTranslateY;
    private ObjectAnimator hideTranslateX;
    private ObjectAnimator hideTranslateY;

    public FabArcButton(Context context) {
        super(context);
    }

    public FabArcButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FabArcButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only the target is recorded here. The offset is measured later, from the layout at the time
     * each getter is called.
     */
    public void setArcCoordinates(float arcCenterX, float arcCenterY) {
        this.arcCenterX = arcCenterX;
        this.arcCenterY = arcCenterY;
        showTranslateX = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 0f);
        showTranslateY = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, 0f);
        hideTranslateX = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 0f);
        hideTranslateY = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, 0f);
    }

    /**
     * Reads the first two elements as x and y. The values are copied into fields, so the caller
     * may reuse the array afterwards.
     */
    public void setArcCoordinates(float[] center) {
        setArcCoordinates(center[0], center[1]);
    }

    /**
     * The offset is this view's laid-out centre, without its translation, minus the arc point. For
     * a centre at x=540 and an arc point at x=365 it is 175, so X animates 0 to -175 and the centre
     * ends on the arc. The same animators are reused, so calling this again changes the values of
     * any set returned before.
     */
    public AnimatorSet getShowAnimSet() {
        float translationX = (this.getLeft() + this.getMeasuredWidth() / 2) - arcCenterX;
        float translationY = (this.getTop() + this.getMeasuredHeight() / 2) - arcCenterY;
        showTranslateX.setFloatValues(0f, -translationX);
        showTranslateY.setFloatValues(0f, -translationY);
        ObjectAnimator fullAlpha = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        AnimatorSet showSet = new AnimatorSet();
        showSet.playTogether(showTranslateX, showTranslateY, fullAlpha);
        showSet.addListener(getShowListener());
        return showSet;
    }

    /**
     * Reverses the show path, from the arc offset back to 0, while fading from 1 to 0. It reuses
     * the hide animators in the same way that the show set reuses its own.
     */
    public AnimatorSet getHideAnimSet() {
        // getMeasuredWidth() / 2 is integer division, so an odd width of 81 adds 40 before the
        // float subtraction.
        float translationX = (this.getLeft() + this.getMeasuredWidth() / 2) - arcCenterX;
        float translationY = (this.getTop() + this.getMeasuredHeight() / 2) - arcCenterY;
        hideTranslateX.setFloatValues(-translationX, 0f);
        hideTranslateY.setFloatValues(-translationY, 0f);
        ObjectAnimator noAlpha = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        AnimatorSet hideSet = new AnimatorSet();
        hideSet.playTogether(hideTranslateX, hideTranslateY, noAlpha);
        hideSet.addListener(getHideListener());
        return hideSet;
    }

    /**
     * Only the start callback acts. It makes the view visible before the first frame, so the
     * fade-in can be seen.
     */
    private Animator.AnimatorListener getShowListener() {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
    }

    /**
     * Only the end callback acts. It sets GONE after the fade reaches 0, so the button stays drawn
     * while it slides back.
     */
    private Animator.AnimatorListener getHideListener() {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
    }
}
