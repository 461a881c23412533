/*
 * Opens onboarding from the drawer and presses next until the next button is hidden. It then
 * checks that the pager stopped on the seventh page and that the close button returns to the same
 * nav activity.
 */
package com.symeria.mojodroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J25: the drawer's onboarding entry pages through the seven onboarding pages and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

  @Test
  public void drawerOnboardingPagesThroughAndCloses() throws Exception {
    AppHost host = new AppHost();
    MojoNavActivity nav = (MojoNavActivity) host.start(new Intent(host.app, MojoNavActivity.class));
    ((NavigationView) nav.findViewById(R.id.navigation_view_main)).getMenu().performIdentifierAction(R.id.menu_onboarding, 0);
    host.settle();

    OnboardingActivity onboarding = (OnboardingActivity) host.current();
    View next = onboarding.findViewById(R.id.btn_onboard_next);
    // The loop stops only once the next button is no longer visible, so it relies on that button
    // hiding on the last page.
    while (next.getVisibility() == View.VISIBLE) {
      next.performClick();
    }
    // The pager index is zero-based, so index 6 is the seventh page.
    assertEquals(6, ((ViewPager) onboarding.findViewById(R.id.view_pager_onboarding)).getCurrentItem());

    onboarding.findViewById(R.id.btn_onboard_close).performClick();
    host.settle();
    assertSame(nav, host.current());
  }
}
