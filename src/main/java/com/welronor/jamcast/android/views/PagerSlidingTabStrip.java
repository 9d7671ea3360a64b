package com.welronor.jamcast.android.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip
extends HorizontalScrollView {
    private LinearLayout tabsContainer;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setFillViewport(true);
        this.setHorizontalScrollBarEnabled(false);
        this.tabsContainer = new LinearLayout(context);
        this.tabsContainer.setOrientation(0);
        this.addView((View)this.tabsContainer, new FrameLayout.LayoutParams(-1, -1));
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageSelected(int position) {
                PagerSlidingTabStrip.this.selectTab(position);
                if (PagerSlidingTabStrip.this.delegatePageListener != null) {
                    PagerSlidingTabStrip.this.delegatePageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (PagerSlidingTabStrip.this.delegatePageListener != null) {
                    PagerSlidingTabStrip.this.delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (PagerSlidingTabStrip.this.delegatePageListener != null) {
                    PagerSlidingTabStrip.this.delegatePageListener.onPageScrollStateChanged(state);
                }
            }
        });
        this.notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        PagerAdapter adapter;
        this.tabsContainer.removeAllViews();
        PagerAdapter pagerAdapter = adapter = this.pager == null ? null : this.pager.getAdapter();
        if (adapter == null) {
            return;
        }
        int padH = (int)(12.0f * this.getResources().getDisplayMetrics().density);
        int padV = (int)(10.0f * this.getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); ++i) {
            final int position = i;
            TextView tab = new TextView(this.getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title.toString().toUpperCase());
            tab.setGravity(17);
            tab.setSingleLine();
            tab.setPadding(padH, padV, padH, padV);
            tab.setFocusable(true);
            tab.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            this.tabsContainer.addView((View)tab, new LinearLayout.LayoutParams(-2, -1, 1.0f));
        }
        this.selectTab(this.pager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < this.tabsContainer.getChildCount(); ++i) {
            TextView tab = (TextView)this.tabsContainer.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTypeface(null, i == position ? 1 : 0);
        }
        final View selected = this.tabsContainer.getChildAt(position);
        if (selected != null) {
            this.post(new Runnable(){

                @Override
                public void run() {
                    PagerSlidingTabStrip.this.smoothScrollTo(selected.getLeft(), 0);
                }
            });
        }
    }
}
