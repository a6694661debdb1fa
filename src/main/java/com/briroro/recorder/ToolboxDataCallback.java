/*
 * Handles the sticker list response for the floating toolbox. It merges sticker ids into the saved
 * set of known frames and raises a new-item red-dot flag when any id is unseen. While the flag is
 * set and the toolbox is showing, it rebuilds the toolbox rows and pushes them into its adapter.
 * Missing data is passed to onFailure, which does nothing.
 */
package com.briroro.recorder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ToolboxDataCallback implements Callback<StickerListResponse> {

    /**
     * Must be set by the caller before a response arrives while the toolbox is showing, since its
     * context and adapter are used below.
     */
    FloatingToolbox toolbox;

    @Override
    public void onResponse(Call<StickerListResponse> call, Response<StickerListResponse> response) {
        Logger.d("ToolsDialog", "onResponse: ");
        // A response that arrives after the toolbox has closed is dropped before anything is
        // saved.
        if (!FloatingToolbox.isShowing()) {
            return;
        }
        if (response == null) {
            Logger.d("ToolsDialog", "onResponse: response == null");
            onFailure(call, new NullPointerException());
            return;
        }
        StickerListResponse data = response.body();
        if (data == null) {
            Logger.d("ToolsDialog", "onResponse: body ==null ");
            onFailure(call, new NullPointerException());
            return;
        }
        List<StickerListResponse.Sticker> stickers = data.result;
        if (stickers == null) {
            Logger.d("ToolsDialog", "onResponse:  result == null ");
            onFailure(call, new NullPointerException());
            return;
        }
        CameraFrameConfig config = CameraFrameConfig.getInstance(toolbox.context);
        Set<String> newFrameSet = config.getNewFrameSet();
        if (newFrameSet == null) {
            newFrameSet = new HashSet<>();
        }
        // Example: known ids {a, b} and response ids [b, c]. Id c is unseen, so the flag is set,
        // and the stored set becomes {a, b, c}. This code only ever sets the flag to true.
        for (StickerListResponse.Sticker sticker : stickers) {
            if (!newFrameSet.contains(sticker.id)) {
                config.setNewRedDotShown(true);
            }
            newFrameSet.add(sticker.id);
        }
        config.setNewFrameSet(newFrameSet);
        if (toolbox.adapter != null && config.isNewRedDotShown()) {
            Logger.d("ToolsDialog", "onResponse: notifyDataSetChanged");
            // A new list is built before updateItems copies it, so the adapter's own list is not
            // the one being cleared.
            toolbox.items = toolbox.buildItems(toolbox.context.getResources());
            toolbox.adapter.updateItems(toolbox.items);
        }

    }

    @Override
    public void onFailure(Call<StickerListResponse> call, Throwable t) {
    }
}
