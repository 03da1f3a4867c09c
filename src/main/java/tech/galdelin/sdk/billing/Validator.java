package tech.galdelin.sdk.billing;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

import tech.galdelin.sdk.core.BillingPort;
import tech.galdelin.sdk.core.Http;
import tech.galdelin.sdk.core.SdkLog;
import tech.galdelin.sdk.core.StoreTransaction;

/**
 * The POST to the Validator: the receipt, the user id and a context. Sent from
 * the executor with a timeout; a 400 is <b>a verdict</b> (never retried, taken as
 * {@code invalid}), everything else is a retry: network errors and every other
 * status.
 */
final class Validator {
    /**
     * This is the timeout for each single POST. Retrying is left to the caller.
     */
    static final int TIMEOUT_MS = 15_000;
    static final String PATH = "/api/billing/v1/purchases";

    private static final int LOGGED_BODY = 512;

    /** The body of a 200 answer, else {@code null}, together with the kind. */
    static final class Answer {
        enum Kind { ANSWERED, BAD_REQUEST, RETRY }

        final Kind kind;
        final JSONObject body; // ANSWERED: carries a non-empty status

        private Answer(Kind kind, JSONObject body) {
            this.kind = kind;
            this.body = body;
        }
    }

    private final Http.Client http;
    private final String baseUrl;
    private final String clientKey;
    private final Executor executor;

    Validator(Http.Client http, String baseUrl, String clientKey, Executor executor) {
        this.http = http;
        this.baseUrl = baseUrl;
        this.clientKey = clientKey;
        this.executor = executor;
    }

    /**
     * Validates one purchase; {@code done} always runs, with the status the validator answered
     * or {@link BillingPort.ValidationResult#retryLater}.
     */
    void validate(StoreTransaction transaction, JSONObject context, String userId, String ack,
            final BillingPort.Callback<BillingPort.ValidationResult> done) {
        // Without a client key nothing is sent, and the result is retryLater, never a verdict.
        if (clientKey == null || clientKey.isEmpty()) {
            SdkLog.e("billing: validate: the SDK is not initialised, retrying later");
            done.done(BillingPort.ValidationResult.retryLater());
            return;
        }
        final String url = url(baseUrl);
        if (url == null) {
            SdkLog.e("billing: validate: the remote config URL '" + baseUrl + "' is invalid, retrying later");
            done.done(BillingPort.ValidationResult.retryLater());
            return;
        }
        // A missing user id or an empty receipt is also a retry, not invalid. The purchase stays
        // eligible for a later attempt.
        if (userId == null || userId.isEmpty() || transaction.receipt == null || transaction.receipt.length() == 0) {
            SdkLog.e("billing: validate: " + transaction.transactionId + " has no user id or receipt, retrying later");
            done.done(BillingPort.ValidationResult.retryLater());
            return;
        }
        final String body;
        try {
            JSONObject request = new JSONObject()
                    .put("user_id", userId)
                    .put("provider", transaction.provider);
            // ack is sent only when non-empty. Otherwise the field is absent from the request.
            if (ack != null && !ack.isEmpty()) {
                request.put("ack", ack);
            }
            body = request
                    .put("receipt", transaction.receipt)
                    .put("context", context != null ? context : new JSONObject())
                    .toString();
        } catch (JSONException e) {
            SdkLog.e("billing: validate: the request of " + transaction.transactionId
                    + " is not JSON, retrying later: " + e);
            done.done(BillingPort.ValidationResult.retryLater());
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                done.done(send(url, body));
            }
        });
    }

    private BillingPort.ValidationResult send(String url, String body) {
        Answer answered = post(url, body);
        if (answered.kind == Answer.Kind.BAD_REQUEST) {
            // A 400 is final: it becomes status invalid, with no checkout id and no consume.
            return BillingPort.ValidationResult.answered("invalid", null, false);
        }
        if (answered.kind == Answer.Kind.RETRY) {
            return BillingPort.ValidationResult.retryLater();
        }
        JSONObject json = answered.body;
        // checkout_id is null both when the field is absent and when it is JSON null, never the
        // string "null".
        String checkoutId = !json.isNull("checkout_id") ? json.optString("checkout_id", null) : null;
        return BillingPort.ValidationResult.answered(
                json.optString("status"),
                checkoutId,
                json.optBoolean("consume", false));
    }

    /** The Validator URL this SDK validates against, or {@code null}. */
    String url() {
        return url(baseUrl);
    }

    /** The client key every validation is sent with. */
    String clientKey() {
        return clientKey;
    }

    /**
     * POSTs one request body (no retries, the caller decides if and when): a
     * 200 answer parsed into a {@link Answer} (missing {@code status} = RETRY),
     * a 400 a verdict ({@code BAD_REQUEST}, taken as {@code invalid}), anything
     * else {@code RETRY}.
     */
    Answer post(String url, String body) {
        Http.Response response;
        try {
            response = http.send("POST", url, clientKey, body, TIMEOUT_MS, Http.MAX_BODY_BYTES);
        } catch (IOException | RuntimeException e) {
            // RuntimeException too: a throwing client is a retry as well
            SdkLog.e("billing: validate: " + e + ", retrying later");
            return new Answer(Answer.Kind.RETRY, null);
        }
        if (response.code == 200) {
            try {
                JSONObject answer = new JSONObject(response.body());
                // A 200 without a non-empty status is treated like an unreadable answer and
                // retried. This is how ANSWERED always carries a status.
                if (answer.isNull("status") || answer.optString("status", "").isEmpty()) {
                    throw new JSONException("no status");
                }
                return new Answer(Answer.Kind.ANSWERED, answer);
            } catch (JSONException e) {
                SdkLog.e("billing: validate: unreadable answer (" + e.getMessage() + "), retrying later");
                return new Answer(Answer.Kind.RETRY, null);
            }
        }
        if (response.code == 400) {
            SdkLog.e("billing: validate: HTTP 400 " + excerpt(response) + ", taken as invalid");
            return new Answer(Answer.Kind.BAD_REQUEST, null);
        }
        // Retry-After is only logged. The retry delay is chosen by the caller, not by this header.
        String retryAfter = response.header("Retry-After");
        SdkLog.e("billing: validate: HTTP " + response.code + " " + excerpt(response)
                + ", retrying later (Retry-After " + (retryAfter == null ? "-" : retryAfter) + ")");
        return new Answer(Answer.Kind.RETRY, null);
    }

    private static String excerpt(Http.Response response) {
        String body = response.body();
        // Only the first 512 characters of an error body are logged.
        return body.length() > LOGGED_BODY ? body.substring(0, LOGGED_BODY) : body;
    }

    /**
     * The Validator endpoint join: the remote config base plus the path, with
     * trailing slashes removed, a base with its own path kept.
     */
    static String url(String baseUrl) {
        if (baseUrl == null) {
            return null;
        }
        try {
            // MalformedURLException is an IOException, so a base that does not parse yields null.
            // Only http or https with a non-empty host is accepted.
            URL url = new URL(baseUrl);
            String protocol = url.getProtocol();
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                return null;
            }
            if (url.getHost() == null) {
                return null;
            }
            if (url.getHost().isEmpty()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }

        String base = baseUrl;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + PATH;
    }
}
