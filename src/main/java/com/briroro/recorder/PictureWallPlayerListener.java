/*
 * Mirrors playback on the picture wall. A new timeline rebuilds the wall's items as a display the
 * user cannot touch, and each position change highlights the overlays active at that time.
 */
package com.briroro.recorder;

import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

import java.util.List;

public class PictureWallPlayerListener extends MergePlayerController
{
    private PictureWallController pictureWall;

    public PictureWallPlayerListener(MergeMediaPlayer player)
    {
        super(player);
        pictureWall = player.getPictureWall();
    }

    @Override
    public void onPositionChanged(Timeline timeline, long timeMs)
    {
        if(!isReady() || !hasItems(timeline))
        {
            return;
        }
        int index = (int)timeMs;
        updateItemsAt(index, timeline.overlays);
    }
    @Override
    public void onTimelineChanged(Timeline timeline)
    {
        // Items start unhighlighted and stay so until the next position update.
        pictureWall.clearItems();
        for (PictureInfo info : timeline.overlays)
        {
            pictureWall.addPictureInfo(info);
            pictureWall.unhighlightItem(info.itemId);
        }
        // Turns off touch interaction while leaving the controller's editable flag as it was.
        pictureWall.setWallEditable(false);
    }
    private void updateItemsAt(int index, List<PictureInfo> items)
    {
        if(items == null)
        {
            return;
        }
        for (PictureInfo info : items)
        {

            // Both ends are inclusive: an overlay from 1000 to 3000 is highlighted at 1000 and at
            // 3000, but not at 3001.
            if(index >= info.startTime && index <= info.endTime)
            {
                pictureWall.highlightItem(info.itemId);
            }
            else
            {
                pictureWall.unhighlightItem(info.itemId);
            }
        }
    }
    private boolean hasItems(Timeline timeline)
    {
        return timeline != null && !timeline.overlays.isEmpty();
    }
}
