package tech.galdelin.sdk.analytics;

import java.util.Random;

// A version 7 UUID, a 48 bit unix millisecond prefix so the ids sort by creation, then the
// random bits.
final class Uuid7 {
    private Uuid7() {
    }

    /** A version 7 UUID for the given millisecond timestamp, from the given random source. */
    static String next(long nowMs, Random random) {
        // The 48 bit timestamp, the version nibble 0111, then 12 random bits.
        long high = ((nowMs & 0xFFFFFFFFFFFFL) << 16) | 0x7000L | (random.nextInt(1 << 12));
        // The RFC variant bits 10, then 62 random bits.
        long low = (random.nextLong() & 0x3FFFFFFFFFFFFFFFL) | 0x8000000000000000L;
        // Both halves are exactly 16 hex digits, so the 32 digits split 8-4-4-4-12 with the
        // version digit 7 opening the third group.
        String hex = hex(high) + hex(low);
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16)
                + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    private static String hex(long v) {
        // toHexString drops leading zeros, so a small high word, such as nowMs 0, would otherwise
        // come out shorter than 16 digits.
        String s = Long.toHexString(v);
        StringBuilder b = new StringBuilder();
        // Left-pad to 16 hex digits.
        for (int i = s.length(); i < 16; i++) b.append('0');
        b.append(s);
        return b.toString();
    }
}
