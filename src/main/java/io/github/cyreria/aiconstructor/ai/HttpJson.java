package io.github.cyreria.aiconstructor.ai;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * JSON-over-HTTP POST for the REST backends (Gemini, OpenAI-compatible,
 * Ollama). HTTP statuses and network failures are translated into
 * {@link ProviderException}s here, so the backends only read the answer.
 */
final class HttpJson {

    /**
     * One client for every backend. HTTP/1.1 avoids the h2c upgrade attempt on plain http, which
     * some local servers handle badly; https servers get the same protocol.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    /** Longest body excerpt quoted in an error message. */
    private static final int MAX_DETAIL = 300;

    private HttpJson() {
    }

    /** POSTs {@code body} and returns the answer, which must be a JSON object. */
    static JsonObject post(String url, Map<String, String> headers, JsonObject body,
                           Duration timeout) throws ProviderException {
        HttpResponse<String> response;
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(timeout)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
            headers.forEach(request::header);
            response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            // Covers HttpTimeoutException and ConnectException.
            throw new ProviderException(ProviderException.Kind.RETRY,
                    ProviderException.Reason.NETWORK, "Network error: " + describe(e));
        } catch (InterruptedException e) {
            // generate() cannot throw InterruptedException, so the flag is kept for the caller.
            Thread.currentThread().interrupt();
            throw new ProviderException(ProviderException.Kind.RETRY,
                    ProviderException.Reason.NETWORK, "Interrupted");
        }

        String text = response.body();
        int status = response.statusCode();
        if (status < 200 || status >= 300) {
            throw ProviderException.fromStatus(status, errorMessage(text));
        }
        try {
            JsonElement root = JsonParser.parseString(text);
            if (root.isJsonObject()) {
                return root.getAsJsonObject();
            }
        } catch (JsonParseException e) {
            // reported below
        }
        throw new ProviderException(ProviderException.Kind.RETRY,
                ProviderException.Reason.INVALID, "The answer is not a JSON object: "
                + shorten(text));
    }

    /**
     * The error text of a failed call: {@code error.message} (OpenAI, Gemini, Anthropic),
     * {@code error} as a string (Ollama), else the body itself.
     */
    private static String errorMessage(String text) {
        try {
            JsonElement root = JsonParser.parseString(text);
            JsonElement error = root.isJsonObject() ? root.getAsJsonObject().get("error") : null;
            if (error != null && error.isJsonObject()) {
                JsonElement message = error.getAsJsonObject().get("message");
                if (message != null && message.isJsonPrimitive()) {
                    return message.getAsString();
                }
            } else if (error != null && error.isJsonPrimitive()) {
                return error.getAsString();
            }
        } catch (JsonParseException e) {
            // not JSON: quote the body
        }
        return shorten(text);
    }

    /** The body on one line, cut to {@link #MAX_DETAIL} characters. */
    private static String shorten(String text) {
        String s = text == null ? "" : text.strip().replaceAll("\\s+", " ");
        if (s.isEmpty()) {
            return "(empty body)";
        }
        return s.length() > MAX_DETAIL ? s.substring(0, MAX_DETAIL) + "..." : s;
    }

    /** Timeouts and refused connections often carry no message of their own. */
    private static String describe(IOException e) {
        return e.getMessage() == null ? e.getClass().getSimpleName()
                : e.getClass().getSimpleName() + ": " + e.getMessage();
    }
}
