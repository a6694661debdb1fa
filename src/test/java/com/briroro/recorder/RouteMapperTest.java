package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The route mapper the application installs at start: a card action "/SomeActivity?k=v" opens the
 * declared activity with its query as extras; web links go to the browser; unknown routes stay.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteMapperTest {

    private ChainRunner chain(Application app) {
        CompositeReferrerHandler handlers = new CompositeReferrerHandler();
        handlers.addHandler(new ActivityRouteMapper(app));
        handlers.addHandler(new WebLinkHandler());
        handlers.addHandler(new MailLinkHandler());
        handlers.addHandler(new OtherSchemeLinkHandler());
        return new ChainRunner(handlers);
    }

    @Test
    public void routeOpensDeclaredActivityWithExtras() {
        Application app = RuntimeEnvironment.getApplication();
        ChainRunner runner = chain(app);

        assertTrue(runner.canHandle("/PrivacyDetailActivity?from=card"));
        runner.handle(app, "/PrivacyDetailActivity?from=card");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.briroro.recorder.components.activities.PrivacyDetailActivity",
                started.getComponent().getClassName());
        assertEquals("card", started.getStringExtra("from"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void webLinkGoesToBrowserAndUnknownRouteIsLeft() {
        Application app = RuntimeEnvironment.getApplication();
        ChainRunner runner = chain(app);

        runner.handle(app, "https://content.example/help");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://content.example/help", view.getDataString());
        assertNull(shadowOf(app).getNextStartedActivity());

        assertFalse(runner.canHandle("/NoSuchActivity"));
        runner.handle(app, "/NoSuchActivity");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
