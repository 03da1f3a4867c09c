package tech.galdelin.sdk.billing;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Derives a version-5 UUID from an id under a fixed namespace, so the same id always gives the same value.
 */
final class PlayerToken {
    /** Namespace of the derived UUIDs; changing it changes every derived value. */
    static final UUID NAMESPACE = UUID.fromString("4c450387-0494-5d01-9bfd-3f7a2e83fd41");

    private PlayerToken() {
    }

    /** The version-5 UUID of the given id. */
    static String of(String storeAccountId) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(ByteBuffer.allocate(16)
                    .putLong(NAMESPACE.getMostSignificantBits())
                    .putLong(NAMESPACE.getLeastSignificantBits())
                    .array());
            sha1.update(storeAccountId.getBytes(Charset.forName("UTF-8")));
            byte[] hash = sha1.digest();
            hash[6] = (byte) ((hash[6] & 0x0f) | 0x50); // version 5
            hash[8] = (byte) ((hash[8] & 0x3f) | 0x80); // RFC 4122 variant
            // Only the first 16 of the 20 SHA-1 bytes form the UUID.
            ByteBuffer bytes = ByteBuffer.wrap(hash, 0, 16);
            return new UUID(bytes.getLong(), bytes.getLong()).toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every platform ships SHA-1
        }
    }

    /** Whether the value is a version-5 UUID string, as produced by {@link #of}. */
    static boolean isPlayerToken(String candidate) {
        // The length check rejects short forms such as "1-1-1-1-1", which UUID.fromString accepts.
        if (candidate == null || candidate.length() != 36) return false;
        try {
            return UUID.fromString(candidate).version() == 5;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
