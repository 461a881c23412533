/*
 * Builds a FabArcMenu with two child buttons. The tests check that a child runs its action only
 * after the main button opens the arc, that the same click closes the arc again, and that a long
 * press on a child toasts its label. Each child's action records its code in actions, which the
 * tests read.
 */
package com.symeria.fabarcmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FabArcMenuTest {

    private FabArcMenu menu;
    private final List<Integer> actions = new ArrayList<>();

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        menu = new FabArcMenu(activity);
        activity.setContentView(menu);
        // as PostCreateFragment adds them: a label, an icon, a colour and the action code
        addChild("Take picture", 1);
        addChild("Record audio", 3);
        menu.layoutChildFabs();
    }

    private void addChild(String label, final int action) {
        menu.addChildFab(label, android.R.drawable.ic_menu_camera, android.R.color.white, new FabArcMenu.FabArcButtonInteraction() {
            @Override
            public void onButtonClicked() {
                actions.add(action);
            }
        });
    }

    private void finishAnimations() {
        // Advances the main looper by a second so the open and close animations run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void childRunsItsActionOnlyWhileTheArcIsOpenAndClosesIt() {
        // overlay, main button, then the two children
        assertEquals(4, menu.getChildCount());
        FabArcButton takePicture = (FabArcButton) menu.getChildAt(2);

        // The arc is still closed, so the child ignores the click.
        takePicture.performClick();
        assertTrue(actions.isEmpty());

        // Child 1 is the main button; its click opens the arc.
        menu.getChildAt(1).performClick();
        finishAnimations();
        // Runs action 1 and starts closing the arc.
        takePicture.performClick();
        finishAnimations();
        assertEquals(List.of(1), actions);

        // the arc closed again, so another click does nothing
        takePicture.performClick();
        assertEquals(List.of(1), actions);
    }

    @Test
    public void longPressOnAChildShowsItsLabel() {
        // Child 3 is Record audio; its long press is consumed.
        assertTrue(menu.getChildAt(3).performLongClick());
        assertEquals("Record audio", ShadowToast.getTextOfLatestToast());
    }
}
