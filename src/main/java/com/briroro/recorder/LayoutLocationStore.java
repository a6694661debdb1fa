/*
 * Holds the layout flags for live overlay components and, for each orientation, a lazily built map
 * from component id to RectF read from LiveToolsSettings. getLocations picks the map,
 * updateLocation overwrites entries in it as components move, and saveLocations writes entries
 * back to LiveToolsSettings. Each map is built at most once, so the flags and component ids should
 * be set before the first getLocations call.
 */
package com.briroro.recorder;

import android.graphics.RectF;
import android.util.SparseArray;

import java.util.ArrayList;

public class LayoutLocationStore {
    private boolean previewing;
    private boolean portrait;
    private boolean landscape;
    private boolean locked;
    private boolean broadcaster;
    /**
     * Ids of the components to place; each one becomes a key in whichever location map is built.
     */
    private ArrayList<Integer> componentIds;
    /**
     * Built on the first getLocations call for that orientation, then changed in place by
     * updateLocation.
     */
    private SparseArray<RectF> portraitLocations;
    private SparseArray<RectF> landscapeLocations;

    public LayoutLocationStore() {
    }

    public LayoutLocationStore setPortrait(boolean isPortrait) {
        portrait = isPortrait;
        return this;
    }

    public LayoutLocationStore setLandscape(boolean isLandscape) {
        landscape = isLandscape;
        return this;
    }

    public LayoutLocationStore setPreviewing(boolean previewing) {
        this.previewing = previewing;
        return this;
    }

    public LayoutLocationStore setLocked(boolean isLocked) {
        locked = isLocked;
        return this;
    }

    public LayoutLocationStore setBroadcaster(boolean isBroadcaster) {
        broadcaster = isBroadcaster;
        return this;
    }

    public LayoutLocationStore setComponentIds(ArrayList<Integer> ids) {
        componentIds = ids;
        return this;
    }

    /**
     * Reads the stored rectangle for each id from LiveToolsSettings, choosing the landscape or
     * portrait getter. It passes isViewers so viewer and broadcaster layouts stay separate. A null
     * id list gives an empty map.
     */
    private SparseArray<RectF> buildLocations(ArrayList<Integer> ids, boolean isViewers, boolean isLandscape) {
        if (ids == null) {
            return new SparseArray<>();
        }
        SparseArray<RectF> locations = new SparseArray<>();
        RectF rect = null;
        for (int i = 0; i < ids.size(); i++) {
            // Ids 1, 2 and 4 have separate landscape and portrait getters keyed by the viewer
            // flag. Id 8 has the two getters but no viewer flag, and id 16 uses one chat getter
            // that takes the orientation as an argument.
            switch (ids.get(i)) {
                case 1:
                    if (isLandscape) {
                        rect = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getRewardInfoRectLandscape(isViewers);
                        break;
                    } else {
                        rect = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getRewardInfoRectPortrait(isViewers);
                        break;
                    }

                case 2:
                    if (isLandscape) {
                        rect = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getBubbleRectLandscape(isViewers);
                        break;
                    } else {
                        rect = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getBubbleRectPortrait(isViewers);
                        break;
                    }

                case 4:
                    if (isLandscape) {
                        rect = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getGoalLandscapeRect(isViewers);
                        break;
                    } else {
                        rect = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getGoalPortraitRect(isViewers);
                        break;
                    }

                case 8:
                    if (isLandscape) {
                        rect = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getLiveInfoLocationLandscape();
                        break;
                    } else {
                        rect = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getLiveInfoLocationPortrait();
                        break;
                    }

                case 16:
                    rect = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getChatViewRect(isLandscape);
                    break;
            }
            // SparseArray.put replaces by key, so a repeated id keeps only its last entry.
            locations.put(ids.get(i), rect);
        }
        return locations;
    }

    /**
     * Viewers take the orientation from the portrait flag and broadcasters from the landscape
     * flag; for example, broadcaster=false and portrait=true selects the landscape map. Once
     * built, the chosen map is returned as the same instance, so later changes to componentIds do
     * not reach it.
     */
    public SparseArray<RectF> getLocations() {
        boolean isViewers = !isBroadcaster();
        boolean isLandscape = isViewers ? isPortrait() : isLandscape();

        if (isLandscape) {
            if (landscapeLocations == null) {
                landscapeLocations = buildLocations(componentIds, isViewers, isLandscape);
            }
            return landscapeLocations;
        } else {
            if (portraitLocations == null) {
                portraitLocations = buildLocations(componentIds, isViewers, isLandscape);
            }
            return portraitLocations;
        }
    }

    public boolean isLandscape() {
        return landscape;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isPortrait() {
        return portrait;
    }

    public boolean isBroadcaster() {
        return broadcaster;
    }

    /**
     * Replaces the component's entry in the current orientation's map with a rect whose left and
     * top are the new position and whose right and bottom are -1. The change reaches
     * LiveToolsSettings only when saveLocations runs.
     */
    public void updateLocation(int componentId, float x, float y) {
        SparseArray<RectF> locations = getLocations();
        locations.put(componentId, new RectF(x, y, -1, -1));
    }

    /**
     * The parameter chooses the landscape or portrait setter, while the map written comes from
     * getLocations and so from the stored flags. Ids 4, 2 and 1 are written keyed by the viewer
     * flag, id 8 without it, and id 16 is not written here.
     */
    public void saveLocations(boolean isLandscape) {
        Logger.d("LiveComponentDataHelper", "saveLocation, isBroadcaster:" + broadcaster + ",landscape:" + isLandscape);
        boolean isViewers = !isBroadcaster();
        SparseArray<RectF> locations = getLocations();
        Logger.d("LiveComponentDataHelper", "view locations:" + locations);

        // SparseArray.get returns null for an absent id; that id is skipped and its stored value
        // stays unchanged.
        RectF rect = locations.get(4);
        if (rect != null) {
            if (isLandscape) {
                LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setGoalLandscapeRect(isViewers, rect);
            } else {
                LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setGoalPortraitRect(isViewers, rect);
            }
        }

        RectF bubbleRect = locations.get(2);
        if (bubbleRect != null) {
            if (isLandscape) {
                LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setBubbleRectLandscape(isViewers, bubbleRect);
            } else {
                LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setBubbleRectPortrait(isViewers, bubbleRect);
            }
        }

        RectF rewardRect = locations.get(1);
        if (rewardRect != null) {
            if (isLandscape) {
                LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setRewardInfoRectLandscape(isViewers, rewardRect);
            } else {
                LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setRewardInfoRectPortrait(isViewers, rewardRect);
            }
        }

        RectF locationRect = locations.get(8);
        if (locationRect != null) {
            if (isLandscape) {
                LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setLiveInfoLocationLandscape(locationRect);
            } else {
                LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setLiveInfoLocationPortrait(locationRect);
            }
        }
    }
}
