/*
 * A FrameLayout menu that holds a dimming overlay, a main FAB and up to six child FabArcButtons
 * fanned over the upper half of a circle centred on the main FAB. The constructor builds the
 * overlay and the main FAB from XML attributes. The caller then queues children with addChildFab
 * and calls layoutChildFabs once, which creates the child views and their arc positions and fills
 * expandSet and collapseSet. toggleFabFan plays one of those sets together with the overlay fade
 * and the main FAB rotation. The expanded and animating flags are shared by every click listener
 * and stop a new toggle from starting while one is running.
 */
package com.symeria.fabarcmenu;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class FabArcMenu extends FrameLayout {
    /**
     * Fractions of the arc length where each child sits, chosen by child count and indexed by
     * child position. For three children the points fall at 20 %, 50 % and 80 % of the half
     * circle, so the middle child lands at its top.
     */
    private static final float[] POSITIONS_2 = {0.2f, 0.8f};
    private static final float[] POSITIONS_3 = {0.2f, 0.5f, 0.8f};
    private static final float[] POSITIONS_4 = {0.2f, 0.4f, 0.6f, 0.8f};
    private static final float[] POSITIONS_5 = {0.1f, 0.3f, 0.5f, 0.7f, 0.9f};
    private static final float[] POSITIONS_6 = {0f, 0.2f, 0.4f, 0.6f, 0.8f, 1f};

    /**
     * toggleFabFan flips expanded as soon as a toggle starts, not when it ends. animating stays
     * true until expandSet or collapseSet reports its end.
     */
    private boolean expanded;
    private boolean animating;

    // Main, mightissimus
    private FloatingActionButton mainFab;

    // For arranging the fan layout of the 'child' FABs
    private float radius;

    // State structure for persisting 'child' FAB click functionality
    private List<FabChild> children;

    /**
     * These stay empty until layoutChildFabs adds the child sets. Both carry the listener that
     * clears animating.
     */
    private AnimatorSet expandSet;
    private AnimatorSet collapseSet;

    // List of sets for playTogether
    private List<AnimatorSet> showAnims;
    private List<AnimatorSet> hideAnims;

    // overlay (dimmed till clear)
    private View overlay;
    /**
     * Built once in createOverlay and reused by every toggle.
     */
    private ObjectAnimator overlayFadeIn;
    private ObjectAnimator overlayFadeOut;

    // Main fab stuff
    private ObjectAnimator mainFabRotation;
    private @DrawableRes
    int mainIcon;
    /**
     * A value of -1 marks the attribute as absent, and createMainFab then replaces it with white.
     */
    private int mainIconColor;
    private ColorStateList mainBgColor;

    // Child fab stuff
    private ColorStateList childBgColor;

    private int rippleColor;

    public FabArcMenu(Context context) {
        this(context, null);
    }

    public FabArcMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors forward here with a null attrs or a zero style.
     */
    public FabArcMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs, defStyleAttr);
    }

    /**
     * When attrs is null, the attribute fields keep their Java defaults: icon 0, radius 0 and null
     * colours. The default radius of 350 only applies when attrs is given.
     */
    private void loadAttributes(AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FabArcMenu, defStyleAttr, 0);
            if (a != null) {
                mainIcon = a.getResourceId(R.styleable.FabArcMenu_fabArcMainIcon, -1);
                mainIconColor = a.getColor(R.styleable.FabArcMenu_fabArcMainIconColor, -1);
                mainBgColor = a.getColorStateList(R.styleable.FabArcMenu_fabArcMainBgColor);
                childBgColor = a.getColorStateList(R.styleable.FabArcMenu_fabArcChildBgColor);
                radius = a.getDimensionPixelSize(R.styleable.FabArcMenu_fabArcRadius, 350);
                a.recycle();
            }
        }

        // Fixed half-transparent black ripple, shared by the main FAB. It must be set before
        // createMainFab reads it.
        rippleColor = Color.parseColor("#88000000");

        // The overlay is added first so that the FrameLayout draws it beneath the main FAB and the
        // later children. Both create methods read the fields loaded above.
        createOverlay();
        createMainFab();

        children = new ArrayList<>();

        // Expanding overshoots for 400 ms. Collapsing accelerates at the AnimatorSet default
        // duration.
        expandSet = new AnimatorSet();
        expandSet.addListener(getAnimListener());
        expandSet.setInterpolator(new OvershootInterpolator());
        expandSet.setDuration(400);

        collapseSet = new AnimatorSet();
        collapseSet.addListener(getAnimListener());
        collapseSet.setInterpolator(new AccelerateInterpolator());

        showAnims = new ArrayList<>();
        hideAnims = new ArrayList<>();
    }

    /**
     * Tints only when the icon resource produced a drawable. A click always toggles the fan,
     * whatever the current state.
     */
    private void createMainFab() {
        mainFab = new FloatingActionButton(getContext());
        mainFab.setImageResource(mainIcon);
        Drawable d = mainFab.getDrawable();
        if (d != null) {
            Drawable mainIconDrawable = DrawableCompat.wrap(d);
            // Mutating gives this drawable its own state, so the tint does not reach other users
            // of the same resource.
            mainIconDrawable.mutate();
            if (mainIconColor == -1) mainIconColor = getResources().getColor(android.R.color.white);
            DrawableCompat.setTint(mainIconDrawable, mainIconColor);
        }
        mainFab.setBackgroundTintList(mainBgColor);
        mainFab.setRippleColor(rippleColor);
        mainFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFabFan();
            }
        });
        mainFabRotation = ObjectAnimator.ofFloat(mainFab, View.ROTATION, 0f);
        addView(mainFab, getFabLayoutParams());
    }

    /**
     * The overlay is clickable, so while it is visible it takes touches meant for views below. It
     * collapses the menu only when expanded and does nothing otherwise.
     */
    private void createOverlay() {
        overlay = new View(getContext());
        overlay.setBackgroundResource(R.color.transparent_black);
        overlay.setAlpha(0f);
        overlay.setVisibility(GONE);
        overlay.setClickable(true);
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (expanded) {
                    toggleFabFan();
                }
            }
        });

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(overlay, params);

        // Fading in makes the overlay visible at the start. Fading out sets GONE at the end, so it
        // stops taking clicks only after it is clear.
        overlayFadeIn = ObjectAnimator.ofFloat(overlay, "alpha", 0f, 1f);
        overlayFadeIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                overlay.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        overlayFadeOut = ObjectAnimator.ofFloat(overlay, "alpha", 1f, 0f);
        overlayFadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                overlay.setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Calls made while animating are dropped. A new outer set is built on each call, but it holds
     * the same prebuilt collapse or expand set, overlay fade and rotation animators.
     */
    public void toggleFabFan() {
        if (!animating) {
            animating = true;
            AnimatorSet fanAnimSet = new AnimatorSet();
            if (expanded) {
                // Reduce the FAB, slowly fade out 'dim' and hide 'dim' to reveal app content
                mainFabRotation.setFloatValues(270f, 0f);
                fanAnimSet.playTogether(collapseSet, overlayFadeOut, mainFabRotation);
                expanded = false;
            } else {
                // Expand FAB and fade in 'dim'
                mainFabRotation.setFloatValues(0f, 270f);
                fanAnimSet.playTogether(expandSet, overlayFadeIn, mainFabRotation);
                expanded = true;
            }

            fanAnimSet.start();
        }
    }

    /**
     * Only the child's data is recorded here; no view exists until layoutChildFabs. The method
     * returns this so calls can be chained, and throws once six children are queued.
     */
    public FabArcMenu addChildFab(final String label, @DrawableRes final int iconRes, @ColorRes int colorRes, final FabArcButtonInteraction interaction) {
        if (children.size() == POSITIONS_6.length) {
            throw new IllegalStateException("Fab children already at max size (" + POSITIONS_6.length + ")");
        }
        FabChild child = new FabChild(label, iconRes, colorRes, new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks made while collapsed are ignored. Otherwise the callback runs and then
                // the menu collapses.
                if (expanded && interaction != null) {
                    interaction.onButtonClicked();
                    toggleFabFan();
                }
            }
        }, new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The click is consumed only when a label toast is shown. An empty or null label
                // returns false, so the long click passes on.
                boolean handled = true;
                if(!TextUtils.isEmpty(label)) {
                    Toast.makeText(getContext(), label, Toast.LENGTH_LONG).show();
                }else{
                    handled = false;
                }
                return handled;
            }
        });

        children.add(child);
        return this;
    }

    /**
     * The main FAB must already be laid out, because its right and bottom edges give the arc
     * centre. The arc starts at the left point, at -180 degrees, and sweeps 180 degrees clockwise
     * through the top to the right point. That only covers y values above the centre, since y
     * grows downward. The child count must be 2 to 6, or positionChild throws. Calling this again
     * would add the new sets to those already in the lists.
     */
    public void layoutChildFabs() {
        float centerX = mainFab.getRight() - mainFab.getMeasuredWidth() / 2;
        float centerY = mainFab.getBottom() - mainFab.getMeasuredHeight() / 2;
        RectF oval = new RectF();
        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        Path pathArc = new Path();
        pathArc.addArc(oval, -180f, 180f);
        PathMeasure pathMeasure = new PathMeasure(pathArc, false);
        // A scratch buffer for getPosTan, reused by every child. setArcCoordinates copies the
        // values out.
        float[] coords = {0f, 0f};
        for (int i = 0; i < children.size(); i++) {
            FabChild child = children.get(i);
            // The layout's root must be a FabArcButton for this cast to hold. It is inflated
            // without attaching so that this method adds it itself.
            FabArcButton fab = (FabArcButton) LayoutInflater.from(getContext()).inflate(R.layout.fab_item, this, false);

            // If the icon or colour cannot be loaded, the error is logged. The button is still
            // added, without its icon or background tint.
            try {
                Drawable fabIcon = getResources().getDrawable(child.iconRes);
                fabIcon.mutate();
                Drawable tintIcon = DrawableCompat.wrap(fabIcon);
                DrawableCompat.setTint(tintIcon, getResources().getColor(child.colorRes));
                fab.setImageDrawable(tintIcon);

                fab.setBackgroundTintList(childBgColor);
            } catch (Exception e) {
                Log.w("FabArcMenu", "Unable to get drawable for item", e);
            }

            fab.setOnClickListener(child.clickListener);
            fab.setOnLongClickListener(child.longClickListener);

            positionChild(children.size(), i, pathMeasure, coords);
            fab.setArcCoordinates(coords);

            // The offsets are read here, before addView and before the new button has been laid
            // out.
            showAnims.add(fab.getShowAnimSet());
            hideAnims.add(fab.getHideAnimSet());
            // Added after the overlay and main FAB, so the children are drawn above both.
            addView(fab, getFabLayoutParams());
        }

        // playTogether takes an array, so each list is copied into one.
        AnimatorSet[] arrays = new AnimatorSet[showAnims.size()];
        for (int i = 0; i < showAnims.size(); i++) {
            arrays[i] = showAnims.get(i);
        }

        expandSet.playTogether(arrays);

        arrays = new AnimatorSet[hideAnims.size()];
        for (int i = 0; i < hideAnims.size(); i++) {
            arrays[i] = hideAnims.get(i);
        }

        collapseSet.playTogether(arrays);
    }

    /**
     * Every FAB is centred at the bottom with a 20 px margin. The children therefore rest over the
     * main FAB and only reach the arc through translation.
     */
    private LayoutParams getFabLayoutParams() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.bottomMargin = 20;
        return params;
    }

    /**
     * Writes the x and y of the chosen arc point into coords, with no tangent. The position must
     * be below totalChildren.
     */
    private void positionChild(int totalChildren, int position, PathMeasure pathMeasure, float[] coords) {
        if (position > (totalChildren - 1)) {
            throw new IllegalArgumentException("Position is bigger than child count!");
        }

        // Fractions of the arc length at which each child is placed
        float[] positions = null;
        switch (totalChildren) {
            case 2:
                positions = POSITIONS_2;
                break;
            case 3:
                positions = POSITIONS_3;
                break;
            case 4:
                positions = POSITIONS_4;
                break;
            case 5:
                positions = POSITIONS_5;
                break;
            case 6:
                positions = POSITIONS_6;
                break;
            default:
                throw new IllegalArgumentException("Child count '" + totalChildren + "' not supported. Valid counts 2-6");
        }

        // For radius 350 around (540, 1700), the length is about 1099.6. With fraction 0.2 the
        // angle is -144 degrees, which gives about (256.8, 1494.3).
        pathMeasure.getPosTan(pathMeasure.getLength() * positions[position], coords, null);
    }

    public interface FabArcButtonInteraction {
        void onButtonClicked();
    }

    /**
     * Clears animating when the expand or collapse set ends, so the next toggle is accepted.
     */
    private Animator.AnimatorListener getAnimListener() {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animating = false;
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
     * Holds one queued child's data and listeners until layoutChildFabs turns them into a
     * FabArcButton.
     */
    class FabChild {
        String label;
        @DrawableRes
        int iconRes;
        @ColorRes
        int colorRes;
        View.OnClickListener clickListener;
        View.OnLongClickListener longClickListener;

        public FabChild(String label, int iconRes, int colorRes, OnClickListener clickListener, OnLongClickListener longClickListener) {
            this.label = label;
            this.iconRes = iconRes;
            this.colorRes = colorRes;
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
        }
    }
}
