/*
 * Sets the player's display size on each seek. Once the controller is ready, the whole timeline's
 * dimension is used. Before that, the target clip's dimension is used, or a square as wide as the
 * screen if the id matches no clip. The merge renderer is fetched from the player on the first
 * seek and then kept.
 */
package com.briroro.recorder;

import com.briroro.recorder.main.videos.merge.player.ui.MergeMediaPlayer;

public class CanvasSizeRenderer extends MergePlayerController {
    private MergeRender mergeRender;

    public CanvasSizeRenderer(MergeMediaPlayer player) {
        super(player);
    }

    @Override
    public void onSeekTo(Timeline project, long clipId) {
        if(mergeRender == null){
            mergeRender = player.getMergeRender();
        }
        Dimension dimension;
        if (isReady()){
            dimension = ProjectUtils.getDimension(project, mergeRender);
        }else{
            MediaClip clip = project.findClipById(clipId);
            if (clip != null){
                dimension  = ProjectUtils.getDimension(clip, mergeRender);
            }else{
                int width = DeviceInfo.getScreenWidth(FenixRecorderApplication.getAppContext());
                dimension = new Dimension(width, width);
            }

        }
        player.setDisplaySize(dimension.getWidth(), dimension.getHeight());
    }
}
