/*
 * Hosts a two-page ViewPager for adding quick-dial entries: page 0 holds the recommended-websites
 * fragment and page 1 holds the manual-add fragment. Tapping a tab label switches pages, and
 * onPageSelected keeps each tab's indicator and text color in step with the current page. An
 * intent with the EDIT_QUICKDIAL action opens straight onto the manual page.
 */
package com.mx.garralia.navigation;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.mx.garralia.R;
import com.mx.beldelix.Log;

public class QuickDialAddActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private static final String LOGTAG = "QuickDialAddActivity";
    private static final int COUNT_VIEWS = 2;
    private static final int POSITION_VIEW_WEBSITES = 0;
    private static final int POSITION_VIEW_ADD_MANUALLY = 1;
    private View mWebsiteTabIndicator;
    private View mManuallyAddTabIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quickdial_add_activity);

        mViewPager = (ViewPager) findViewById(R.id.quickdial_add_viewpager);
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
        // An offscreen limit equal to the page count keeps both fragments alive while switching
        // between them.
        mViewPager.setOffscreenPageLimit(COUNT_VIEWS);
        mViewPager.setOnPageChangeListener(this);

        mRecommend = (TextView) findViewById(R.id.textview_websites);
        mRecommend.setOnClickListener(this);
        mAddManually = (TextView) findViewById(R.id.textview_add_manually);
        mAddManually.setOnClickListener(this);
        mWebsiteTabIndicator = (View) findViewById(R.id.linearlayout_first_tab_indicator);
        mManuallyAddTabIndicator = (View) findViewById(R.id.linearlayout_third_tab_indicator);
        // Both tab labels and indicators are found above, before the current item is set, so an
        // onPageSelected call can style them.
        if ("com.mx.quickdial.EDIT_QUICKDIAL".equals(getIntent().getAction())) {
            mViewPager.setCurrentItem(1);
        }else {
            mViewPager.setCurrentItem(0);
        }
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Log.i(LOGTAG, "getItem position=" + position);
            Fragment fragment = null;
            switch (position) {
            case POSITION_VIEW_WEBSITES:
                fragment = new QuickDialRecommendFragment();
                break;
            case POSITION_VIEW_ADD_MANUALLY:
                fragment = new QuickDialAddManuallyFragment();
                break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            Log.i(LOGTAG, "getCount");
            return COUNT_VIEWS;
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        Log.i(LOGTAG, "onPageScrollStateChanged state=" + state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.i(LOGTAG, "onPageScrolled position=" + position + ";positionOffset=" + positionOffset
                + ";positionOffsetPixels=" + positionOffsetPixels);
    }

    private TextView mRecommend;
    private TextView mAddManually;

    @Override
    public void onPageSelected(int position) {
        // The selected tab's label turns white and the other uses the normal color; INVISIBLE
        // keeps the hidden indicator's space in the layout.
        if (position == POSITION_VIEW_WEBSITES) {
            mWebsiteTabIndicator.setVisibility(View.VISIBLE);
            mManuallyAddTabIndicator.setVisibility(View.INVISIBLE);
            mRecommend.setTextColor(Color.WHITE);
            mAddManually.setTextColor(getResources().getColor(R.color.quickdial_add_toppanel_normal));
        } else if (POSITION_VIEW_ADD_MANUALLY == position) {
            mManuallyAddTabIndicator.setVisibility(View.VISIBLE);
            mWebsiteTabIndicator.setVisibility(View.INVISIBLE);
            mAddManually.setTextColor(Color.WHITE);
            mRecommend.setTextColor(getResources().getColor(R.color.quickdial_add_toppanel_normal));
        }
        Log.i(LOGTAG, "onPageSelected position = " + position);
    }

    @Override
    public void onClick(View v) {
        // Tapping a label scrolls smoothly to its page, and onPageSelected then restyles the tabs.
        int viewId = v.getId();
        Log.i(LOGTAG, "onClick v.id" + viewId);
        if (R.id.textview_websites == viewId) {
            mViewPager.setCurrentItem(POSITION_VIEW_WEBSITES, true);
        } else if (R.id.textview_add_manually == viewId) {
            mViewPager.setCurrentItem(POSITION_VIEW_ADD_MANUALLY, true);
        }
    }

}
