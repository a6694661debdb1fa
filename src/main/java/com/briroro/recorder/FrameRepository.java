/*
 * Fetches the list of frame decorations from a remote service and shares it through one
 * process-wide LiveData. getFrames stores status 2 and starts the request unless a result with
 * status 1 or 2 is already held. Every failure stores status 3, which lets a later call fetch
 * again. On success, the cards become FrameItem objects, their three cache paths are filled
 * through FrameFileHelper inside a MainThread post, and the list is published with status 1.
 */
package com.briroro.recorder;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FrameRepository {

    private static MutableLiveData<FrameLoadResult> frameLiveData = new MutableLiveData<>();
    private static volatile boolean fetchStarted = false;

    public static LiveData<FrameLoadResult> getFrames() {
        FrameLoadResult value = frameLiveData.getValue();
        // setValue must run on the main thread, so getFrames must be called there. A held status
        // of 3 is reused and changed to 2 rather than replaced. Any status other than 1, 2 or 3
        // falls through and fetches without changing the status.
        if (value == null) {
            frameLiveData.setValue(new FrameLoadResult(2));
        } else if (value.status == 3) {
            value.status = 2;
            frameLiveData.setValue(value);
        } else if (value.status == 1 || value.status == 2) {
            // Returning here keeps a second caller from starting another request while one is
            // loading or after the list has arrived.
            return frameLiveData;
        }
        fetchStarted = true;
        ApiClient.getService(VideoStickerApi.class)
                .listVideoBoardStickers().enqueue(new Callback<BroadcastCardListResponse>() {
            @Override
            public void onResponse(Call<BroadcastCardListResponse> call, Response<BroadcastCardListResponse> response) {
                Logger.log(TAG, "onResponse");
                BroadcastCardListResponse res = response.body();
                // A missing body and a missing result list both end as status 3, each with its own
                // reported reason.
                if (res == null) {
                    frameLiveData.setValue(new FrameLoadResult(3));
                    MergeEventReporter.reportFramePullListFailEvent("body is null");
                    return;
                }
                List<BroadcastCardListResponse.BroadcastCard> datas = res.result;
                if (datas == null) {
                    frameLiveData.setValue(new FrameLoadResult(3));
                    MergeEventReporter.reportFramePullListFailEvent("data is empty");
                    return;
                }
                List<FrameItem> list = new ArrayList<>();
                // Each card becomes one FrameItem. An empty result list still succeeds and
                // publishes status 1 with no items.
                for (BroadcastCardListResponse.BroadcastCard data : datas) {
                    list.add(toFrameModel(data));
                }
                checkFileSystem(list);
            }

            @Override
            public void onFailure(Call<BroadcastCardListResponse> call, Throwable t) {
                frameLiveData.setValue(new FrameLoadResult(3));
                MergeEventReporter.reportFramePullListFailEvent(t.getMessage());
            }
        });

        return frameLiveData;
    }

    private static void checkFileSystem(final List<FrameItem> list) {

        Logger.log(TAG, "checkAtFileSystem:" + list.size());
        MainThread.post(() -> fillFramePaths(list));
    }

    private static void fillFramePaths(List list) {
        Context context = FenixRecorderApplication.getAppContext();
        for (FrameItem model : (List<FrameItem>) list) {
            model.squareFilePath = FrameFileHelper.getFramePath(context, model.squareUrl);
            model.portraitFilePath = FrameFileHelper.getFramePath(context, model.portraitUrl);
            model.landscapeFilePath = FrameFileHelper.getFramePath(context, model.landscapeUrl);
        }
        // postValue, unlike setValue, can publish from whatever thread runs the posted task.
        if (fetchStarted) {
            FrameLoadResult resultList = new FrameLoadResult(1);
            resultList.items = list;
            frameLiveData.postValue(resultList);
        }
    }

    private static FrameItem toFrameModel(BroadcastCardListResponse.BroadcastCard data) {
        FrameItem model = new FrameItem();
        model.id = data.id;
        // When premium features are disabled, every frame is marked non-premium regardless of the
        // card's flag.
        if (PremiumGate.isPremiumFeatureEnabled()) {
            model.premium = data.premium;
        } else {
            model.premium = false;
        }
        model.isCancelItem = false;
        model.thumbPicUrl = data.thumbUrl;
        model.squareUrl = data.imageSquare;
        model.landscapeUrl = data.imageRectLandscape;
        model.portraitUrl = data.imageRectPortrait;
        return model;
    }

    private static final String TAG = "FrameRepository";

}
