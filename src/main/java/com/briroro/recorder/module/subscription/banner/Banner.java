package com.briroro.recorder.module.subscription.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.briroro.recorder.ItemViewFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of images that pages itself every few seconds while started. Each page view comes from the
 * ItemViewFactory. With a width ratio below 1 the neighbouring pages show at the sides.
 */
public class Banner extends ViewPager {
    private static final long AUTO_PLAY_INTERVAL = 3000;

    private final List<Object> images = new ArrayList<>();
    private ItemViewFactory factory;
    private OnBannerTouchListener touchListener;
    private float heightToWidthRatio;
    private float widthToScreenRatio = 1f;
    private boolean playing;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (playing && getAdapter() != null && getAdapter().getCount() > 1) {
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
                handler.postDelayed(this, AUTO_PLAY_INTERVAL);
            }
        }
    };

    public interface OnBannerTouchListener {
        void onBannerTouch();
    }

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    public void setItemViewFactory(ItemViewFactory factory) {
        this.factory = factory;
    }

    public void setPageTransformer(PageTransformer transformer) {
        setPageTransformer(false, transformer);
    }

    public void setOnBannerTouchListener(OnBannerTouchListener listener) {
        this.touchListener = listener;
    }

    public void setBannerHtoWRatio(float ratio) {
        this.heightToWidthRatio = ratio;
    }

    public void setBannerWidthToScreenRatio(float ratio) {
        this.widthToScreenRatio = ratio;
    }

    /**
     * Pads the sides so a page is widthToScreenRatio of the screen wide.
     */
    public void refreshLayout() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int pageWidth = (int) (screenWidth * widthToScreenRatio);
        int side = Math.max(0, (getWidth() - pageWidth) / 2);
        setPadding(side, getPaddingTop(), side, getPaddingBottom());
        if (heightToWidthRatio > 0 && getLayoutParams() != null && pageWidth > 0) {
            getLayoutParams().height = (int) (pageWidth * heightToWidthRatio);
            requestLayout();
        }
    }

    public void setImages(List<?> list) {
        images.clear();
        if (list != null) {
            images.addAll(list);
        }
        setAdapter(new ImageAdapter());
    }

    public void start() {
        playing = true;
        handler.removeCallbacks(nextPage);
        handler.postDelayed(nextPage, AUTO_PLAY_INTERVAL);
    }

    public void stop() {
        playing = false;
        handler.removeCallbacks(nextPage);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && touchListener != null) {
            touchListener.onBannerTouch();
        }
        return super.onInterceptTouchEvent(ev);
    }

    private class ImageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = factory.create(getContext());
            factory.bind(getContext(), images.get(position), view);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
