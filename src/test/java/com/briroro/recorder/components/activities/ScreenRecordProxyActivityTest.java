package com.briroro.recorder.components.activities;

import static org.junit.Assert.assertTrue;

import com.briroro.recorder.ContentServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The screen-record proxy counts an app open (daily active and start reports) and closes at once. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordProxyActivityTest {

    @After
    public void tearDown() {
        System.clearProperty("fenix.report.base");
    }

    @Test
    public void launchReportsTheAppOpenAndFinishes() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        try (ContentServerStub server = new ContentServerStub() {
            @Override
            protected Object[] handle(Call call) {
                events.add(new String(call.body, StandardCharsets.UTF_8));
                return reply(200, null);
            }
        }) {
            System.setProperty("fenix.report.base", server.baseUrl().replaceAll("/$", ""));
            assertTrue(Robolectric.buildActivity(ScreenRecordProxyActivity.class).setup().get().isFinishing());
            String all = "";
            for (int i = 0; i < 300 && !(all.contains("\"key\":\"dau\"") && all.contains("\"key\":\"start\"")); i++) {
                Thread.sleep(10);
                all = String.valueOf(events);
            }
            assertTrue(all, all.contains("\"key\":\"dau\"") && all.contains("\"key\":\"start\""));
        }
    }
}
