/*
 * Shows a swipeable run of onboarding pages with a page indicator. A next arrow advances one page
 * and a close button finishes the screen. The arrow is hidden on the last page: onPageSelected
 * compares each selected position with the adapter's count and toggles the arrow's visibility.
 */
package com.symeria.mojodroid.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.symeria.athena.ui.ViewPagerFixed;
import com.symeria.mojocorelib.ui.MojoBaseActivity;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.ui.onboarding.OnboardingAdapter;
import com.symeria.mojodroid.ui.widgets.PageChangeIndicatorView;

public class OnboardingActivity extends MojoBaseActivity implements ViewPager.OnPageChangeListener {

  private ViewPagerFixed viewPager;
  private ImageButton nextButton;

  @Override
  protected boolean hasBroadcasts() {
    return false;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_onboarding);

    viewPager = (ViewPagerFixed) findViewById(R.id.view_pager_onboarding);
    viewPager.addOnPageChangeListener(this);
    OnboardingAdapter adapter = new OnboardingAdapter(getSupportFragmentManager());
    viewPager.setAdapter(adapter);

    PageChangeIndicatorView indicatorView = (PageChangeIndicatorView) findViewById(R.id.page_change_view);
    indicatorView.attachViewPager(viewPager);

    nextButton = (ImageButton) findViewById(R.id.btn_onboard_next);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        goToNextPage();
      }
    });

    Button closeButton = (Button) findViewById(R.id.btn_onboard_close);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  private void goToNextPage() {
    // ViewPager clamps an index past the last page, and the arrow is hidden there anyway.
    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  @Override
  public void onPageSelected(int position) {
    // With four pages, selecting position 3 hides the arrow and swiping back to 2 shows it again.
    // INVISIBLE rather than GONE keeps the arrow's space in the layout.
    if (position == viewPager.getAdapter().getCount() - 1)
      nextButton.setVisibility(View.INVISIBLE);
    else
      nextButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }
}
