package com.briroro.recorder;

import android.arch.lifecycle.LiveData;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FrameRepository {

    private static u<FrameLoadResult> frameLiveData = new u<>();
    private static volatile boolean fetchStarted = false;

    /**
     * A stored result with status 1 or 2 is returned as is, without a new request. No result,
     * status 3 as set by the failure paths, or any other status starts a fetch after the status is
     * set to 2.
     */
    public static LiveData<FrameLoadResult> getFrames() {
        FrameLoadResult value = frameLiveData.b();
        if (value == null) {
            frameLiveData.b(new FrameLoadResult(2));
        } else if (value.status == 3) {
            value.status = 2;
            frameLiveData.b(value);
        } else if (value.status == 1 || value.status == 2) {
            return frameLiveData;
        }
        fetchStarted = true;
        ApiClient.getService(VideoBoardStickerApi.class)
                .listVideoBoardStickers().enqueue(new Callback<FrameResponse>() {
            @Override
            public void onResponse(Call<FrameResponse> call, Response<FrameResponse> response) {
                Logger.log(TAG, "onResponse");
                FrameResponse res = response.body();
                if (res == null) {
                    frameLiveData.b(new FrameLoadResult(3));
                    MergeEventReporter.reportFramePullListFailEvent("body is null");
                    return;
                }
                List<FrameResponse.FrameItem> datas = res.result;
                // A null list counts as a failure; an empty list goes on and produces an empty
                // result.
                if (datas == null) {
                    frameLiveData.b(new FrameLoadResult(3));
                    MergeEventReporter.reportFramePullListFailEvent("data is empty");
                    return;
                }
                List<FrameModel> list = new ArrayList<>();
                for (FrameResponse.FrameItem data : datas) {
                    list.add(toFrameModel(data));
                }
                checkFileSystem(list);
            }

            @Override
            public void onFailure(Call<FrameResponse> call, Throwable t) {
                frameLiveData.b(new FrameLoadResult(3));
                MergeEventReporter.reportFramePullListFailEvent(t.getMessage());
            }
        });

        return frameLiveData;
    }

    private static void checkFileSystem(final List<FrameModel> list) {

        Logger.log(TAG, "checkAtFileSystem:" + list.size());
        // File paths are filled in the posted task, and the result with status 1 is published from
        // there.
        MainThread.post(() -> fillFramePaths(list));
    }

    private static void fillFramePaths(List list) {
        Context context = FenixRecorderApplication.getAppContext();
        for (FrameModel model : (List<FrameModel>) list) {
            model.squareFilePath = FrameFileHelper.getFramePath(context, model.squareUrl);
            model.portraitFilePath = FrameFileHelper.getFramePath(context, model.portraitUrl);
            model.landscapeFilePath = FrameFileHelper.getFramePath(context, model.landscapeUrl);
        }
        if (fetchStarted) {
            FrameLoadResult resultList = new FrameLoadResult(1);
            resultList.items = list;
            frameLiveData.a(resultList);
        }
    }

    private static FrameModel toFrameModel(FrameResponse.FrameItem data) {
        FrameModel model = new FrameModel();
        model.id = data.id;
        // Premium flags from the server are kept only when the premium feature is enabled;
        // otherwise every frame is marked free.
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
