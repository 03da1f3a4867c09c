package tech.galdelin.sdk.remoteconfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A dot-separated path into a config document; segments address object keys or, on arrays,
 * element indexes.
 */
final class ConfigPath {

    /** The root of every exposure key. */
    static final String SECTION = "game";

    /**
     * Unmodifiable and never null; empty for the whole-document path.
     */
    final List<String> segments;

    private ConfigPath(List<String> segments) {
        this.segments = Collections.unmodifiableList(segments);
    }

    /**
     * Parses a path; {@code null} for a null path or one with an empty segment.
     * An empty path addresses the whole document.
     */
    static ConfigPath parse(String path) {
        if (path == null) {
            return null;
        }
        List<String> segments = new ArrayList<>();
        // Zero segments: lookup returns the document itself.
        if (path.isEmpty()) {
            return new ConfigPath(segments);
        }
        int from = 0;
        while (true) {
            int dot = path.indexOf('.', from);
            // "a.b" gives ["a", "b"]; "a..b", ".a" and "a." give null.
            String raw = dot < 0 ? path.substring(from) : path.substring(from, dot);
            if (raw.isEmpty()) {
                // Leading, trailing or doubled dot.
                return null;
            }
            segments.add(raw);
            if (dot < 0) {
                return new ConfigPath(segments);
            }
            from = dot + 1;
        }
    }

    /**
     * A relative path joined to a location with a {@code .} separator. {@code null} when either
     * part is {@code null}.
     */
    static String join(String location, String relative) {
        if (location == null || relative == null) {
            return null;
        }
        // An empty location or relative part adds no separator: ("", "x") gives "x".
        if (location.isEmpty()) {
            return relative;
        }
        if (relative.isEmpty()) {
            return location;
        }
        return location + "." + relative;
    }

    /** The value under the path, or {@code null} when any segment fails to resolve. */
    Object lookup(JSONObject document) {
        Object node = document;
        if (node == null) {
            return null;
        }
        for (String segment : segments) {
            if (node instanceof JSONObject) {
                // org.json returns JSONObject.NULL, not null, for an explicit JSON null, so such a
                // value resolves.
                node = ((JSONObject) node).opt(segment);
                if (node == null) {
                    return null;
                }
            } else if (node instanceof JSONArray) {
                JSONArray array = (JSONArray) node;
                int index = index(segment);
                if (index < 0 || index >= array.length()) {
                    return null;
                }
                node = array.opt(index);
                if (node == null) {
                    return null;
                }
            } else {
                // Scalars have no children.
                return null;
            }
        }
        return node;
    }

    /**
     * A stable descriptor key: {@code game/<segment>/...}, with {@code ~} and {@code /} in
     * segments escaped as {@code ~0} and {@code ~1}.
     */
    String exposureKey() {
        StringBuilder out = new StringBuilder(SECTION);
        for (String segment : segments) {
            // "~" is escaped first so the "~" of "~1" is not escaped again: "a/~b" gives "a~1~0b".
            out.append('/').append(segment.replace("~", "~0").replace("/", "~1"));
        }
        return out.toString();
    }

    /** A plain decimal array index, or -1. */
    private static int index(String segment) {
        // At most 9 digits keeps parseInt within int range (999999999 < 2^31-1).
        if (segment.isEmpty() || segment.length() > 9) {
            return -1;
        }
        for (int i = 0; i < segment.length(); i++) {
            char c = segment.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
        }
        if (segment.length() > 1 && segment.charAt(0) == '0') {
            // "rewards.01" must not address the same element as "rewards.1".
            return -1;
        }
        return Integer.parseInt(segment);
    }
}
