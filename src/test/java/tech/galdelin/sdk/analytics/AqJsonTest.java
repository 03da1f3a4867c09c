/*
 * Checks that the AqJson builders write literals that join into an array with exact expected text
 * and parse back, and that AqJson.parse accepts only one complete JSON value with finite numbers.
 */
package tech.galdelin.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6's AqJson literal builders and Rfc3339 text, and the strict reader of the game's JSON. */
@RunWith(RobolectricTestRunner.class)
public class AqJsonTest {

    @Test
    public void buildersWriteLiteralsThatParseAsJson() throws Exception {
        String json = AqJson.array(
                AqJson.string("say \"hi\"\n"), AqJson.number(42L), AqJson.number(3.0),
                AqJson.number(2.5), AqJson.number(Double.NaN), AqJson.bool(true),
                AqJson.uuid(new UUID(0x0123456789abcdefL, 0x0fedcba987654321L)),
                AqJson.date(2024, 3, 7), AqJson.dateTime(1709802300250L), null);
        // Whole doubles lose the fraction, so 3.0 becomes 3. NaN and a null argument both become
        // null, and 1709802300250 ms becomes 2024-03-07T09:05:00.250Z.
        assertEquals("[\"say \\\"hi\\\"\\n\",42,3,2.5,null,true,"
                + "\"01234567-89ab-cdef-0fed-cba987654321\",\"2024-03-07\","
                + "\"2024-03-07T09:05:00.250Z\",null]", json);
        JSONArray parsed = (JSONArray) AqJson.parse(json);
        assertEquals("say \"hi\"\n", parsed.getString(0));
        assertEquals(10, parsed.length());
    }

    @Test
    public void parseTakesExactlyOneFiniteJsonValue() throws Exception {
        assertEquals("s", AqJson.parse(" \"s\" "));
        // Refused: empty text, text trailing after a value, a bare word, single quotes, and a
        // number such as 1e999 that overflows to infinity.
        for (String bad : new String[] {"", "{} x", "word", "'single'", "{\"a\":[1e999]}"}) {
            try {
                AqJson.parse(bad);
                fail("accepted: " + bad);
            } catch (JSONException expected) {
                // refused
            }
        }
    }
}
