/*
 * Runs a three-page onboarding ViewPager with dot indicators and a background that blends between
 * one colour per page as the user swipes. On the last page the Next button is swapped for Finish.
 * Skip and Finish both ask MainActivity to remove this fragment. The Next button and the page
 * listener share mCurrentPage.
 */
package com.talvefen.liferpgmissions;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class OnboardingFragment extends Fragment {

    private Button mSkipButton;
    private Button mFinishButton;
    private ImageButton mNextButton;
    private ViewPager mViewPager;

    private ImageView[] mPageIndicators;

    /**
     * The colour list, the indicator array and the hard-coded last index 2 in the listeners all
     * assume three pages, so changing this means changing them too.
     */
    public static final int SLIDE_COUNT = 3;
    /**
     * Set by onPageSelected after a swipe and incremented by the Next button.
     */
    int mCurrentPage = 0;
    private LinearLayout mContainerLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewPager = view.findViewById(R.id.onboardingViewPager);
        OnboardingPagerAdapter adapter = new OnboardingPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(adapter);
        // One indicator per page, in page order; updateIndicators indexes this array by position.
        mPageIndicators = new ImageView[]{
                view.findViewById(R.id.pageIndicator0),
                view.findViewById(R.id.pageIndicator1),
                view.findViewById(R.id.pageIndicator2),
        };
        mSkipButton = view.findViewById(R.id.intro_btn_skip);
        mFinishButton = view.findViewById(R.id.intro_btn_finish);
        mNextButton = view.findViewById(R.id.intro_btn_next);
        mContainerLayout = view.findViewById(R.id.onboardingContainerLayout);
        // Applies the starting page to the pager and the indicators before any listener is
        // attached.
        mViewPager.setCurrentItem(mCurrentPage);
        updateIndicators(mCurrentPage);

        // One background colour per page, indexed by page position.
        final int[] colorList = {
                Color.parseColor("#039BE5"),
                Color.parseColor("#81C784"),
                Color.parseColor("#FF5722")
        };

        final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                /* Color is calculated based on position which is the position of current screen and positionOffset which goes from 0 to 1 and indicates the offset of the page from position.   */
                int colorUpdate = (Integer) argbEvaluator.evaluate(positionOffset, colorList[position], colorList[position == 2 ? position : position + 1]);
                mContainerLayout.setBackgroundColor(colorUpdate);
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentPage = position;
                updateIndicators(mCurrentPage);
                // On the last page Next is hidden and Finish shown; any other page shows Next and
                // hides Finish.
                mNextButton.setVisibility(position == 2 ? View.GONE : View.VISIBLE);
                mFinishButton.setVisibility(position == 2 ? View.VISIBLE : View.GONE);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).removeOnboardingFragment();
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances with a smooth scroll; onPageSelected then sets mCurrentPage to the same
                // value and updates the indicators and buttons.
                mCurrentPage++;
                mViewPager.setCurrentItem(mCurrentPage, true);
            }
        });

        mFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).removeOnboardingFragment();
            }
        });
    }

    /**
     * Gives the selected drawable to the indicator at position and the unselected drawable to all
     * others.
     */
    private void updateIndicators(int position) {
        for (int i = 0; i < mPageIndicators.length; i++) {
            mPageIndicators[i].setBackgroundResource(
                    i == position ? R.drawable.indicator_selected : R.drawable.indicator_unselected
            );
        }
    }
    /**
     * Builds each page with SlideFragment.newInstance using the page's position.
     */
    public class OnboardingPagerAdapter extends FragmentPagerAdapter {

        public OnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return SlideFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Defers to the base PagerAdapter, which returns null, so the pages have no titles.
            return super.getPageTitle(position);
        }

        @Override
        public int getCount() {
            return SLIDE_COUNT;
        }
    }
}
