package com.briroro.recorder;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.briroro.recorder.components.activities.BdussLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account requests go through ApiClient to the maker's backend (a stand-in here): each carries the
 * device parameters and the stored bduss; a stale bduss is refreshed once and the request resent.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralRequestTest {
    private final List<String> results = new ArrayList<>();

    @After
    public void clearBase() {
        System.clearProperty("fenix.api.base");
    }

    private final GeneralRequest.Callback<BaseResponse> callback = new GeneralRequest.Callback<BaseResponse>() {
        @Override
        public void onSuccess(BaseResponse response) {
            results.add("ok " + response.code);
        }

        @Override
        public void onFailure(String message) {
            results.add(message);
        }
    };

    /** Runs the request, opening the refresh screen when it asks for one. */
    private void runAndWait(GeneralRequest<BaseResponse> request) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        request.execute();
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && BdussLoginActivity.class.getName().equals(next.getComponent().getClassName())) {
                Robolectric.buildActivity(BdussLoginActivity.class, next).setup();
            }
        }
        assertTrue("no answer", !results.isEmpty());
    }

    @Test
    public void staleBdussIsRefreshedOnceAndTheRequestResent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String>[] lastQuery = new Map[1];
        List<String> sentBduss = new ArrayList<>();
        try (LiveBackendStub server = new LiveBackendStub() {
            @Override
            protected synchronized Object[] handle(Call c) throws java.io.IOException {
                lastQuery[0] = c.query;
                sentBduss.add(c.header("bduss"));
                return super.handle(c);
            }
        }) {
            System.setProperty("fenix.api.base", server.baseUrl());
            server.bduss = "bduss-0";
            server.paypalEmail = "me@127.0.0.1";
            LiveToolsSettings settings = LiveToolsSettings.getInstance(app);
            settings.setSsudb("stale");
            settings.setOpenId("open-1");

            runAndWait(new UnbindPaypalRequest(callback));

            assertEquals("[ok 200]", results.toString());
            assertEquals("[GET user/unbindPaypal, GET identity/google/refreshToken, GET user/unbindPaypal]", server.calls.toString());
            assertEquals("[stale, null, bduss-1]", sentBduss.toString());
            assertEquals("bduss-1", settings.getSsudb());
            assertEquals(null, server.paypalEmail);
            assertEquals("com.fenix.videoeditor.screenrecorder", lastQuery[0].get("pkg"));
            assertEquals("android", lastQuery[0].get("os"));
            assertEquals(android.os.Build.MODEL, lastQuery[0].get("model"));
            assertTrue(Integer.parseInt(lastQuery[0].get("w")) > 0);
        }
    }

    @Test
    public void errorStatusFailsTheRequestWithItsCode() throws Exception {
        try (ContentServerStub server = new ContentServerStub()) {
            System.setProperty("fenix.api.base", server.baseUrl());
            LiveToolsSettings.getInstance(RuntimeEnvironment.getApplication()).setSsudb("bduss-9");

            runAndWait(new UnbindPaypalRequest(callback));

            assertEquals("[status error: 404: ]", results.toString());
        }
    }
}
