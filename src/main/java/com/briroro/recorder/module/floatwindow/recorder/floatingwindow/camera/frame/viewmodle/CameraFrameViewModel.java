/*
 * Builds the list of camera frame choices, which is two built-in entries followed by frames
 * converted from a sticker list fetched asynchronously through StickerApi. loadFrames returns its
 * LiveData immediately and fills it later from the Retrofit callback. A null response, body or
 * result is routed into onFailure, which publishes only the two built-ins. Before publishing,
 * markSelected flags the entry matching the frame stored in CameraFrameConfig, or the first entry,
 * and pushes it to selectedFrame. The frames LiveData is created once and reused, so each later
 * call re-requests and overwrites its value.
 */
package com.briroro.recorder.module.floatwindow.recorder.floatingwindow.camera.frame.viewmodle;

import android.text.TextUtils;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ApiClient;
import com.briroro.recorder.BaseTask;
import com.briroro.recorder.CameraFrame;
import com.briroro.recorder.CameraFrameConfig;
import retrofit2.Call;
import retrofit2.Callback;
import com.briroro.recorder.FenixRecorderApplication;
import com.briroro.recorder.Logger;
import android.arch.lifecycle.MutableLiveData;
import com.briroro.recorder.PremiumGate;
import retrofit2.Response;
import com.briroro.recorder.SingleLiveEvent;
import com.briroro.recorder.StickerApi;
import com.briroro.recorder.StickerListResponse;

import java.util.ArrayList;
import java.util.List;

public class CameraFrameViewModel extends BaseTask {

    /**
     * Created lazily on the first loadFrames call and kept afterwards, so observers of the
     * returned object also see the results of later reloads.
     */
    private MutableLiveData<List<CameraFrame>> frames;
    /**
     * Set by markSelected each time a list is published, carrying the frame that was flagged
     * selected.
     */
    private SingleLiveEvent<CameraFrame> selectedFrame = new SingleLiveEvent<>();

    public SingleLiveEvent<CameraFrame> getSelectedFrame() {
        return selectedFrame;
    }

    /**
     * The value is set only when the request completes, so callers must observe the returned
     * LiveData rather than read its value right away.
     */
    public MutableLiveData<List<CameraFrame>> loadFrames() {
        if (frames == null) {
            frames = new MutableLiveData<>();
        }
        StickerApi api = ApiClient.getService(StickerApi.class);
        Call<StickerListResponse> call = api.listBoardStickers();
        call.enqueue(new Callback<StickerListResponse>() {
            @Override
            public void onResponse(Call<StickerListResponse> call, Response<StickerListResponse> response) {
                Logger.info("CameraFrameViewModel", "onResponse: ");
                // Each bad outcome below is sent to onFailure, so the user still gets the built-in
                // frames instead of an empty list.
                if (response == null) {
                    Logger.info("CameraFrameViewModel", "onResponse: response == null");
                    onFailure(call, new NullPointerException());
                    return;
                }
                StickerListResponse stickerListResponse = response.body();
                if (stickerListResponse == null) {
                    Logger.info("CameraFrameViewModel", "onResponse: body ==null ");
                    onFailure(call, new NullPointerException());
                    return;
                }
                List<StickerListResponse.Sticker> supportList = stickerListResponse.result;
                if (supportList == null) {
                    Logger.info("CameraFrameViewModel", "onResponse:  result == null ");
                    onFailure(call, new NullPointerException());
                    return;
                }
                // Built-ins come first, so index 0 is the empty frame and index 1 is the color
                // frame, and markSelected can rely on index 0 existing.
                List<CameraFrame> frames = createDefaultFrames();
                frames.addAll(convertFrames(supportList));

                List<CameraFrame> frameList = markSelected(frames);
                // Qualified with the outer class because the local variable frames shadows the
                // field.
                CameraFrameViewModel.this.frames.setValue(frameList);
            }

            @Override
            public void onFailure(Call<StickerListResponse> call, Throwable t) {
                Logger.error("CameraFrameViewModel", "onFailure: ", t);
                List<CameraFrame> frames = createDefaultFrames();

                List<CameraFrame> frameList = markSelected(frames);
                CameraFrameViewModel.this.frames.setValue(frameList);
            }
        });

        return frames;
    }

    /**
     * Flags elements of the given list in place and returns that same list. Ids are compared with
     * TextUtils.equals, which also treats two nulls as equal. For example, a stored id "id_color"
     * selects the second entry and copies the stored color onto it.
     */
    private List<CameraFrame> markSelected(List<CameraFrame> srcList) {
        CameraFrame currentFrame =
                CameraFrameConfig.getInstance(FenixRecorderApplication.getAppContext())
                    .getCurrentFrame();
        if (currentFrame == null) {
            // Both callers pass a list that starts with the two built-ins, so get(0) is the empty
            // frame.
            CameraFrame defaultFrame = srcList.get(0);
            defaultFrame.selected = true;
            selectedFrame.setValue(defaultFrame);
            return srcList;
        }
        // Only the first matching id is selected, and the method returns at once.
        for (CameraFrame frame : srcList) {
            if (TextUtils.equals(frame.id, currentFrame.id)) {
                frame.selected = true;
                frame.color = currentFrame.color;
                selectedFrame.setValue(frame);
                return srcList;
            }
        }

        // 还是选择默认的Frame
        CameraFrame defaultFrame = srcList.get(0);
        defaultFrame.selected = true;
        selectedFrame.setValue(defaultFrame);
        return srcList;
    }

    /**
     * Fresh objects on every call, so selected flags and colors from an earlier load never carry
     * over.
     */
    private List<CameraFrame> createDefaultFrames() {
        List<CameraFrame> frames = new ArrayList<>();
        CameraFrame empty = new CameraFrame();
        empty.id = "id_empty";
        // The frameType values 1, 2 and 3 distinguish the empty, color and downloaded kinds built
        // in this class.
        empty.frameType = 1;
        empty.imageResId = R.drawable.fenix_camera_frame_empty;
        frames.add(empty);

        CameraFrame color = new CameraFrame();
        color.id = "id_color";
        color.frameType = 2;
        color.imageResId = R.drawable.fenix_camera_frame_color_seleter;
        frames.add(color);
        return frames;
    }

    /**
     * Copies each sticker's id, thumbnail, full image URL and shape into a downloadable frame,
     * keeping the response order.
     */
    private List<CameraFrame> convertFrames(List<StickerListResponse.Sticker> supportList) {
        List<CameraFrame> frames = new ArrayList<>();
        if (supportList == null || supportList.size() == 0) {
            return frames;
        }
        for (StickerListResponse.Sticker sticker : supportList) {
            CameraFrame frame = new CameraFrame();
            frame.id = sticker.id;
            frame.imagePath = sticker.thumbUrl;
            frame.url = sticker.originUrl;
            frame.shape = sticker.shape;
            // A frame is marked premium only when the premium gate is enabled and the sticker
            // itself is premium.
            frame.premium = PremiumGate.isPremiumFeatureEnabled() && sticker.premium;
            // Percent becomes a fraction, for example 25 becomes 0.25f. Dividing by 100.0f keeps
            // the fraction even for integer inputs.
            frame.paddingTop = sticker.topPaddingPercent / 100.0f;
            frame.paddingBottom = sticker.bottomPaddingPercent / 100.0f;
            frame.paddingEnd = sticker.endPaddingPercent / 100.0f;
            frame.paddingStart = sticker.startPaddingPercent / 100.0f;
            frame.frameType = 3;
            frames.add(frame);
        }
        return frames;
    }
}
