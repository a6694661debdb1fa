/*
 * Connects a LayoutLocationStore to a LiveComponentView. An orientation change is written to the
 * store, then pushed to the view with the lock flag and that orientation's locations. Drag updates
 * go into the store, and saveLocations writes them out. LayoutBuilder collects the flags, builds
 * the store and picks the presenter subclass from the broadcaster flag.
 */
package com.briroro.recorder;

import java.util.ArrayList;

public class LiveComponentLayoutPresenter {
    protected LayoutLocationStore layoutData;
    protected LiveComponentView view;

    public LiveComponentLayoutPresenter(LayoutLocationStore store, LiveComponentView viewController) {
        layoutData = store;
        view = viewController;
    }

    /**
     * View type 0 is used when either the portrait or the landscape flag is set, and 1 otherwise.
     * That type is removed from the view, then landscape mode is set to true only for type 0.
     */
    public void refreshView() {
        int viewType = layoutData.isPortrait() || layoutData.isLandscape() ? 0 : 1;
        view.removeView(viewType);
        setLandscape(viewType == 0);
    }

    public boolean isLandscape() {
        return layoutData.isLandscape();
    }

    /**
     * The store is updated first so that isLandscape and getLocations read the new value;
     * getLocations may build that orientation's map on first use.
     */
    public void setLandscape(boolean isLandscape) {
        layoutData.setLandscape(isLandscape);
        view.onOrientationChanged(layoutData.isLocked(), isLandscape());
        view.updateLocations(layoutData.getLocations());
    }

    public void updateLocation(int componentType, float x, float y) {
        Logger.d("LiveComponentLayoutPresenter", "update location:" + x + "," + y);
        layoutData.updateLocation(componentType, x, y);
    }

    /**
     * Saves under the store's current landscape flag.
     */
    public void saveLocations() {
        layoutData.saveLocations(layoutData.isLandscape());
    }

    public void refreshPanel() {
        view.onHide();
    }

    public void setComponentVisible(int componentType, boolean isVisible) {
        view.setViewVisible(componentType, isVisible);
    }

    /**
     * Does nothing here; InteractiveLayoutPresenter overrides it.
     */
    public void onStart() {

    }

    public static class LayoutBuilder {
        private boolean previewing;
        private boolean portrait;
        private boolean landscape;
        private boolean locked;
        private boolean broadcaster;
        private ArrayList<Integer> componentIds;

        public LayoutBuilder setPortrait(boolean isPortrait) {
            portrait = isPortrait;
            return this;
        }

        public LayoutBuilder setLandscape(boolean isLandscape) {
            landscape = isLandscape;
            return this;
        }

        public LayoutBuilder setPreviewing(boolean isPreviewing) {
            previewing = isPreviewing;
            return this;
        }

        public LayoutBuilder setLocked(boolean isLocked) {
            locked = isLocked;
            return this;
        }

        public LayoutBuilder setBroadcaster(boolean isBroadcaster) {
            broadcaster = isBroadcaster;
            return this;
        }

        public LayoutBuilder setComponentIds(ArrayList<Integer> ids) {
            componentIds = ids;
            return this;
        }

        /**
         * Broadcasters get InteractiveLayoutPresenter and everyone else gets
         * LiveComponentLayoutPresenter2, each around the store built from the collected flags.
         */
        public LiveComponentLayoutPresenter build(LiveComponentView viewController) {
            LayoutLocationStore store = new LayoutLocationStore()
                    .setLandscape(landscape).setLocked(locked).setPortrait(portrait)
                    .setComponentIds(componentIds).setPreviewing(previewing).setBroadcaster(broadcaster);

            LiveComponentLayoutPresenter presenter;
            if (broadcaster) {
                presenter = new InteractiveLayoutPresenter(store, viewController);
            } else {
                presenter = new LiveComponentLayoutPresenter2(store, viewController);
            }
            return presenter;
        }
    }
}
