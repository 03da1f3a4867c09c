package tech.galdelin.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tech.galdelin.stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    private final Backend backend = new Backend(TestSdk.KEY);
    private final List<String> events = new ArrayList<>();

    public SdkTest() throws Exception {}

    @After
    public void stop() {
        backend.close();
    }

    @Test
    public void activityStartsAndStopsAndLinkedIdsReachTheEventSink() {
        TestSdk.init(RuntimeEnvironment.getApplication(), backend.url(), false);
        Sdk.setEventSink(new EventSink() {
            @Override public void track(String name, JSONObject props) {
                events.add(props == null ? name : name + props);
            }
        });

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start();
        assertEquals(List.of("app_install", "app_open{\"cold\":true}"), events);
        activity.stop();
        assertEquals(3, events.size());
        assertTrue(events.get(2), events.get(2).startsWith("app_background{\"foreground_ms\":"));

        events.clear();
        Sdk.linkId(LinkedId.APPSFLYER, "af-1");
        Sdk.linkId(LinkedId.APPSFLYER, "af-1");
        assertEquals(List.of("set_state{\"ids.appsflyer_id\":\"af-1\"}"), events);
    }
}
