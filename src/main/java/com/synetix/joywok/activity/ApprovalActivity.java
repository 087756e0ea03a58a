/*
 * Hosts a three-page swipeable approval screen, each page being an ApprovalFragment built for its
 * index. Taps on the header tabs set the pager's current page. Pager callbacks then slide an
 * underline bar under the tabs and highlight the selected tab's text. The underline is sized to
 * one third of the screen width in onResume. Both the underline and the tab colours are driven
 * only by pager callbacks.
 */
package com.synetix.joywok.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.fragment.ApprovalFragment;

public class ApprovalActivity extends BaseActionBarActivity {
    private ViewPager mViewPager;

    private ViewGroup mLayoutUnderLine;
    private View mMovableUnderline;
    /**
     * The tab text views are recoloured in onPageSelected; the chat tab is selected by a click on
     * the layoutYoChat container rather than on its text view.
     */
    private TextView mTabMine, mTabContact, mTabChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.approval_title);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        FragmentManager fm = getSupportFragmentManager();

        // ViewPagerListener is a field initializer, so it is already built when onCreate runs and
        // is not null here.
        mViewPager.addOnPageChangeListener(ViewPagerListener);
        mViewPager.setAdapter(new FragmentStatePagerAdapter(fm) {
            @Override
            public int getCount() {
                return PAGE_COUNT;
            }

            @Override
            public Fragment getItem(int position) {
                ApprovalFragment fragment = ApprovalFragment.newInstance(position);
                return fragment;
            }
        });
        // With three pages the limit is 2, so every page's fragment stays alive while swiping
        // instead of being destroyed and recreated.
        mViewPager.setOffscreenPageLimit(PAGE_COUNT - 1);
        mLayoutUnderLine = (ViewGroup) findViewById(R.id.layout_underline);
        mMovableUnderline = (View) findViewById(R.id.view_movable);
        mTabMine = (TextView) findViewById(R.id.textViewMine);
        mTabContact = (TextView) findViewById(R.id.textViewContact);
        mTabChat = (TextView) findViewById(R.id.textViewChat);
    }


    /**
     * Drives the adapter count, the offscreen limit and the underline width, which is the screen
     * width divided by this value.
     */
    private static final int PAGE_COUNT = 3;

    @Override
    protected void onResume() {
        super.onResume();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // Integer division, e.g. a 1080 px wide screen gives a 360 px underline, one tab wide.
        int underLineWidth = screenWidth / PAGE_COUNT;

        ViewGroup.LayoutParams params = mMovableUnderline.getLayoutParams();
        params.width = underLineWidth;
    }


    /**
     * Page indexes here must match the colouring in onPageSelected: chat is 0, mine is 1, contact
     * is 2.
     */
    public void onAppTabClicked(View view) {
        int id = view.getId();
        // Each tap marks the tapped view focusable before switching pages.
        view.setFocusable(true);
        if (id == R.id.layoutYoChat) {
            mViewPager.setCurrentItem(0);
        }
        if (id == R.id.textViewMine) {
            mViewPager.setCurrentItem(1);
        }
        if (id == R.id.textViewContact) {
            mViewPager.setCurrentItem(2);
        }
    }

    ViewPager.SimpleOnPageChangeListener ViewPagerListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Uses the measured width so the shift matches the underline's laid-out size.
            int width = mMovableUnderline.getMeasuredWidth();
            // The cast requires the underline's parent to supply margin layout params, since the
            // bar is moved by its left margin.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mMovableUnderline.getLayoutParams();
            // The bar moves one underline width per page, e.g. width 360, position 1, offset 0.5
            // gives a margin of round(540) = 540, halfway between the second and third tabs.
            int margin = Math.round(width * (position + positionOffset));
            lp.setMargins(margin, 0, 0, 0);
            // Changing the params alone does not reposition the view; a new layout pass is needed
            // for the margin to take effect.
            mLayoutUnderLine.requestLayout();
        }

        @Override
        public void onPageSelected(int position) {
            // half-transparent white for idle tabs, opaque white for the selected one
            int nonSelected = 0x80FFFFFF;
            int selected = 0xFFFFFFFF;

            // Every tab is reset first so that only the tab for the new position ends up opaque.
            mTabMine.setTextColor(nonSelected);
            mTabContact.setTextColor(nonSelected);
            mTabChat.setTextColor(nonSelected);
            if (position == 0) {
                mTabChat.setTextColor(selected);
            }
            if (position == 1) {
                mTabMine.setTextColor(selected);
            }
            if (position == 2) {
                mTabContact.setTextColor(selected);

            }
        }

    };

}
