/*
 * Fragment base that times visibility from setUserVisibleHint: becoming visible reports "show" and
 * starts a timer, and becoming hidden reports "stay" with the elapsed ms. It also keeps the
 * context from onAttach as a fallback for getContext, and it clears the child fragment manager
 * field by reflection on detach.
 */
package com.briroro.recorder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.lang.reflect.Field;

public abstract class BaseTrackedFragment extends Fragment {
    /**
     * Start of the current visible period in ms, or -1 when not visible.
     */
    private long visibleSince = -1L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private Context attachedContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept after detach too; getContext returns it whenever the framework's context is null.
        attachedContext = context;
    }

    @Override
    public Context getContext() {
        Context base = super.getContext();
        if (base == null) {
            base = attachedContext;
        }
        return base;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // A missing or inaccessible field is rethrown as a RuntimeException.
            Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public abstract String getPageName();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onVisible();
        } else {
            onHidden();
        }
    }

    protected void onVisible() {
        reportPageShow();
        visibleSince = System.currentTimeMillis();
    }

    protected void onHidden() {
        // A hide with no preceding show reports nothing; for example, shown at 2000 and hidden at
        // 9500 gives a stay of 7500 ms.
        if (visibleSince != -1L) {
            reportPageStay(System.currentTimeMillis() - visibleSince);
            visibleSince = -1L;
        }
    }

    private void reportPageShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", getPageName());
        AnalyticsReporter.logEvent("show", bundle);
    }

    private void reportPageStay(long duration) {
        Bundle bundle = new Bundle();
        bundle.putString("page", getPageName());
        bundle.putLong("duration", duration);
        AnalyticsReporter.logEvent("stay", bundle);
    }

}
