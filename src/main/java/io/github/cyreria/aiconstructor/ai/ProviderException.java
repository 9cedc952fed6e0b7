package io.github.cyreria.aiconstructor.ai;

/**
 * A failure of any provider backend, classified for the retry decision.
 *
 * <p>Every {@link AIProvider} implementation reports failures as this single
 * type so {@link PlanGenerator} never sees an HTTP status or an SDK
 * exception: those are translated at the provider boundary via
 * {@link #fromStatus} (HTTP) or built directly (SDK errors, parse failures).
 */
public final class ProviderException extends Exception {

    public enum Kind {
        /** Transient or model-specific: wait, then go on with the next attempt. */
        RETRY,
        /** This model will not work for this account/request: skip it from now on. */
        SKIP_MODEL,
        /** Identical for every model (bad key, malformed request): abort everything. */
        FATAL
    }

    /** Coarse reason, used for the progress messages. */
    public enum Reason { OVERLOADED, QUOTA, UNAVAILABLE, NETWORK, INVALID, OTHER }

    private final Kind kind;
    private final Reason reason;

    /**
     * No cause is attached; only the kind, reason and message travel upward.
     */
    public ProviderException(Kind kind, Reason reason, String message) {
        super(message);
        this.kind = kind;
        this.reason = reason;
    }

    public Kind kind() {
        return kind;
    }

    public Reason reason() {
        return reason;
    }

    /** Maps a non-success HTTP status code to the retry decision. */
    public static ProviderException fromStatus(int status, String detail) {
        // Any 4xx not listed here, such as 402 or 413, is FATAL, as is any status below 400. Every
        // status of 500 or above is retried.
        return switch (status) {
            case 401, 403 -> new ProviderException(Kind.FATAL, Reason.OTHER,
                    "The API key is invalid or not allowed (HTTP " + status + "): " + detail);
            case 400, 422 -> new ProviderException(Kind.FATAL, Reason.OTHER,
                    "Request rejected (HTTP " + status + "): " + detail);
            case 404 -> new ProviderException(Kind.SKIP_MODEL, Reason.UNAVAILABLE,
                    "Model not found (HTTP 404): " + detail);
            // 429 is reported as QUOTA. 408 and 409 are reported as OVERLOADED.
            case 408, 409, 429 -> new ProviderException(Kind.RETRY,
                    status == 429 ? Reason.QUOTA : Reason.OVERLOADED,
                    "HTTP " + status + ": " + detail);
            default -> status >= 500
                    ? new ProviderException(Kind.RETRY, Reason.OVERLOADED,
                            "HTTP " + status + ": " + detail)
                    : new ProviderException(Kind.FATAL, Reason.OTHER,
                            "HTTP " + status + ": " + detail);
        };
    }
}
