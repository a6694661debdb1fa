package com.briroro.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of tabs (icon, text or a custom view) with a line under the selected one; it can follow a
 * ViewPager: one tab per page, a tap selects the page and a swipe selects the tab.
 */
public class BaseTabLayout extends HorizontalScrollView {

    /** Hears tab selection changes. */
    public interface OnTabChangeListener {
        void onTabSelected(TabItem tab);

        void onTabUnselected(TabItem tab);

        void onTabReselected(TabItem tab);
    }

    /** The same listener under the name part of the code gives it. */
    public interface TabSelectedListener extends OnTabChangeListener {
    }

    /** One tab. */
    public class TabItem {
        private final FrameLayout view;
        private final ImageView iconView;
        private final TextView textView;
        private View customView;
        private CharSequence text;
        private Object tag;
        int position = -1;

        TabItem() {
            view = new FrameLayout(getContext());
            LinearLayout content = new LinearLayout(getContext());
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            iconView = new ImageView(getContext());
            iconView.setVisibility(GONE);
            textView = new TextView(getContext());
            textView.setGravity(Gravity.CENTER);
            textView.setVisibility(GONE);
            content.addView(iconView);
            content.addView(textView);
            view.addView(content, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT, Gravity.CENTER));
            view.setOnClickListener(v -> select());
        }

        public TabItem setText(CharSequence text) {
            this.text = text;
            textView.setText(text);
            textView.setVisibility(text == null ? GONE : VISIBLE);
            return this;
        }

        public TabItem setText(int resId) {
            return setText(getContext().getText(resId));
        }

        public CharSequence getText() {
            return text;
        }

        public TabItem setIcon(int resId) {
            iconView.setImageResource(resId);
            iconView.setVisibility(VISIBLE);
            return this;
        }

        public TabItem setIcon(Drawable icon) {
            iconView.setImageDrawable(icon);
            iconView.setVisibility(icon == null ? GONE : VISIBLE);
            return this;
        }

        public TabItem setCustomView(View custom) {
            if (customView != null) {
                view.removeView(customView);
            }
            customView = custom;
            if (custom != null) {
                view.getChildAt(0).setVisibility(GONE);
                view.addView(custom, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            return this;
        }

        public TabItem setCustomView(int layoutId) {
            return setCustomView(LayoutInflater.from(getContext()).inflate(layoutId, view, false));
        }

        public View getCustomView() {
            return customView;
        }

        public TabItem setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Object getTag() {
            return tag;
        }

        public int getPosition() {
            return position;
        }

        public boolean isSelected() {
            return selected == this;
        }

        public void select() {
            selectTab(this);
        }

        void setSelectedState(boolean on) {
            view.setSelected(on);
            iconView.setSelected(on);
            textView.setSelected(on);
            if (customView != null) {
                customView.setSelected(on);
            }
        }
    }

    private final LinearLayout strip;
    private final List<TabItem> tabs = new ArrayList<>();
    private final List<OnTabChangeListener> listeners = new ArrayList<>();
    private final Paint indicatorPaint = new Paint();
    private int indicatorHeight;
    private TabItem selected;
    private ViewPager viewPager;
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            TabItem tab = getTabAt(position);
            if (tab != null && tab != selected) {
                selectTab(tab);
            }
        }
    };

    public BaseTabLayout(Context context) {
        this(context, null);
    }

    public BaseTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        setWillNotDraw(false);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                context.getResources().getDisplayMetrics());
        indicatorPaint.setColor(0xFFFF5252);
    }

    public void setSelectedTabIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setSelectedTabIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    public TabItem newTab() {
        return new TabItem();
    }

    public void addTab(TabItem tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        strip.addView(tab.view, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        if (selected == null) {
            selectTab(tab);
        }
    }

    public void removeAllTabs() {
        tabs.clear();
        strip.removeAllViews();
        selected = null;
    }

    public int getTabCount() {
        return tabs.size();
    }

    public TabItem getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public TabItem getTab(int index) {
        return getTabAt(index);
    }

    public int getSelectedTabPosition() {
        return selected == null ? -1 : selected.position;
    }

    public void addOnTabSelectedListener(OnTabChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnTabSelectedListener(OnTabChangeListener listener) {
        listeners.remove(listener);
    }

    void selectTab(TabItem tab) {
        TabItem previous = selected;
        if (previous == tab) {
            for (OnTabChangeListener l : new ArrayList<>(listeners)) {
                l.onTabReselected(tab);
            }
            return;
        }
        selected = tab;
        if (previous != null) {
            previous.setSelectedState(false);
            for (OnTabChangeListener l : new ArrayList<>(listeners)) {
                l.onTabUnselected(previous);
            }
        }
        tab.setSelectedState(true);
        if (viewPager != null && viewPager.getCurrentItem() != tab.position) {
            viewPager.setCurrentItem(tab.position);
        }
        for (OnTabChangeListener l : new ArrayList<>(listeners)) {
            l.onTabSelected(tab);
        }
        invalidate();
    }

    /** One tab per page of the pager's adapter, titled by getPageTitle, kept in step with it. */
    public void setupWithViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = null;
        removeAllTabs();
        if (pager == null) {
            return;
        }
        PagerAdapter adapter = pager.getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                addTab(newTab().setText(adapter.getPageTitle(i)));
            }
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pageListener);
        TabItem current = getTabAt(pager.getCurrentItem());
        if (current != null) {
            selectTab(current);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selected != null && selected.view.getWidth() > 0) {
            View v = selected.view;
            canvas.drawRect(v.getLeft(), getHeight() - indicatorHeight, v.getRight(), getHeight(), indicatorPaint);
        }
    }
}
