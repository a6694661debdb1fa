package com.briroro.recorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briroro.recorder.components.activities.MediaPreviewActivity;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through pictures by path, one full-screen image a page. A tap on a picture and a page
 * change are reported to the host, which names the shown picture in its title.
 */
public class PreviewFragment extends Fragment {

    public interface PageSelectListener {
        void onPageSelected(int position);
    }

    private List<String> pathList = new ArrayList<>();
    private int currentItem;
    private ViewPager viewPager;
    private View.OnClickListener photoClickListener;
    private PageSelectListener pageSelectListener;

    public static PreviewFragment newInstance(List<String> pathList, int currentItem) {
        PreviewFragment fragment = new PreviewFragment();
        if (pathList != null) {
            fragment.pathList = pathList;
        }
        fragment.currentItem = currentItem;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPager = new ViewPager(inflater.getContext());
        viewPager.setId(View.generateViewId());
        viewPager.setAdapter(new PreviewAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentItem = position;
                notifyPageSelected(position);
            }
        });
        viewPager.setCurrentItem(currentItem, false);
        // The pager reports a first page other than 0 itself; page 0 is reported here.
        if (currentItem == 0) {
            notifyPageSelected(0);
        }
        return viewPager;
    }

    /** The listener hears the page first, then the host names it in its title. */
    private void notifyPageSelected(int position) {
        if (pageSelectListener != null) {
            pageSelectListener.onPageSelected(position);
        }
        if (getActivity() instanceof MediaPreviewActivity) {
            ((MediaPreviewActivity) getActivity()).onShow();
        }
    }

    public List<String> getPathList() {
        return pathList;
    }

    public int getCurrentPosition() {
        return viewPager != null ? viewPager.getCurrentItem() : currentItem;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setOnPhotoClickListener(View.OnClickListener listener) {
        photoClickListener = listener;
    }

    public void setOnPageSelectListener(PageSelectListener listener) {
        pageSelectListener = listener;
    }

    /** Removes this page from its activity, then runs the given action. */
    public void exit(Runnable then) {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        if (then != null) {
            then.run();
        }
    }

    private class PreviewAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pathList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (photoClickListener != null) {
                        photoClickListener.onClick(v);
                    }
                }
            });
            Glide.with(container.getContext()).load(pathList.get(position)).into(imageView);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt after a picture is removed from the list.
            return POSITION_NONE;
        }
    }
}
