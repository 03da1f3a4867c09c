package tech.galdelin.sdk.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkedIdsTest {

    private final List<String> sent = new ArrayList<>();

    private LinkedIds started(File folder) {
        LinkedIds ids = new LinkedIds((name, props) -> sent.add(name + props));
        ids.start(folder);
        return ids;
    }

    @Test
    public void aRestartSkipsWhatAnEarlierRunSentAndSendsOnlyChanges() throws Exception {
        File folder = Files.createTempDirectory("linked").toFile();
        LinkedIds first = started(folder);
        first.link(LinkedId.APPSFLYER, "af-1");
        first.link("appsflyer_id", "not-ids-prefixed");
        first.setAttribution(new JSONObject().put("appsflyer.media_source", "ads"));
        assertEquals(List.of("set_state{\"ids.appsflyer_id\":\"af-1\"}",
                "set_state{\"appsflyer.media_source\":\"ads\"}"), sent);

        sent.clear();
        LinkedIds restarted = new LinkedIds((name, props) -> sent.add(name + props));
        // Offered before start, as a call before Sdk.init is: held until the stored state is loaded.
        restarted.link(LinkedId.APPSFLYER, "af-1");
        restarted.link(LinkedId.GAME_ACCOUNT, "player-7");
        restarted.start(folder);
        restarted.setAttribution(new JSONObject().put("appsflyer.media_source", "ads"));
        assertEquals(List.of("set_state{\"ids.game_account_id\":\"player-7\"}"), sent);
    }

    @Test
    public void aSinkThatThrowsLeavesTheValueToBeSentAgain() throws Exception {
        File folder = Files.createTempDirectory("linked").toFile();
        LinkedIds ids = new LinkedIds((name, props) -> {
            if (sent.isEmpty()) {
                sent.add("failed");
                throw new IllegalStateException("sink down");
            }
            sent.add(name + props);
        });
        ids.start(folder);
        ids.link(LinkedId.APPSFLYER, "af-1");
        ids.link(LinkedId.APPSFLYER, "af-1");
        assertEquals(List.of("failed", "set_state{\"ids.appsflyer_id\":\"af-1\"}"), sent);
    }
}
