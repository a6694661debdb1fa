/*
 * Broadcaster-side presenter that defers to the base layout presenter, except on start, where it
 * first saves the current component locations and then shows the view.
 */
package com.briroro.recorder;

public class InteractiveLayoutPresenter extends LiveComponentLayoutPresenter {

    InteractiveLayoutPresenter(LayoutLocationStore storeData, LiveComponentView viewController) {
        super(storeData, viewController);
    }

    @Override
    public boolean isLandscape() {
        return super.isLandscape();
    }

    @Override
    public void onStart() {
        saveLocations();
        view.onShow();
    }

    @Override
    public void setLandscape(boolean isLandscape) {
        super.setLandscape(isLandscape);
    }

    @Override
    public void saveLocations() {
        super.saveLocations();
    }

    @Override
    public void refreshPanel() {
        super.refreshPanel();
    }
}
