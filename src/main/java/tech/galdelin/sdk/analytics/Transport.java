package tech.galdelin.sdk.analytics;

import java.io.IOException;

/** Posts one gzipped push body to the ingest. */
interface Transport {

    Response post(String url, String clientKey, byte[] body) throws IOException;

    /** The status code and the response body text. */
    final class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }
}
