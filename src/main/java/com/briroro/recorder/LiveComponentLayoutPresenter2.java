/*
 * Each start toggles the store's orientation flag instead of reading it. The current locations are
 * saved under the orientation being left, the flag flips, and the view gets the other
 * orientation's saved locations plus an orientation-changed callback with the lock state.
 */
package com.briroro.recorder;

public class LiveComponentLayoutPresenter2 extends LiveComponentLayoutPresenter{

    public LiveComponentLayoutPresenter2(LayoutLocationStore layoutData, LiveComponentView view) {
        super(layoutData, view);
    }

    @Override
    public boolean isLandscape() {
        return layoutData.isPortrait();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(!layoutData.isPortrait()) {
            Logger.d("LiveComponentLayoutPresenter", "toggle location orientation: portrait -> landscape");
            layoutData.saveLocations(false);
            layoutData.setPortrait(true);
            view.updateLocations(layoutData.getLocations());
            view.onOrientationChanged(layoutData.isLocked(), true);
        } else {
            layoutData.saveLocations(true);
            layoutData.setPortrait(false);
            view.updateLocations(layoutData.getLocations());
            view.onOrientationChanged(layoutData.isLocked(), false);
        }
    }

    @Override
    public void refreshPanel() {
        super.refreshPanel();
    }

    @Override
    public void saveLocations() {
        // Saves under whatever orientation the store holds now, unlike onStart, which saves under
        // the side it is leaving just before flipping.
        layoutData.saveLocations(layoutData.isPortrait());
    }
}
