/*
 * Sends one non-streaming chat request to an Ollama server and returns the raw text of the model's
 * answer. The request pins the output to the plan schema through the format field and caps its
 * length with num_predict. A truncated or empty answer is reported as a retryable failure, so the
 * plan generator moves on to its next attempt.
 */
package io.github.cyreria.aiconstructor.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ollama's native API ({@code /api/chat}): local models with a
 * {@code format} schema for structured output, and images passed as raw
 * base64 in the message.
 */
public final class OllamaProvider implements AIProvider {

    private final ProviderSettings settings;

    public OllamaProvider(ProviderSettings settings) {
        this.settings = settings;
    }

    @Override
    public String name() {
        // Uses the same default endpoint as the request URL, so the logged name matches the server
        // that is actually contacted.
        return "Ollama (" + settings.baseUrlOr("http://localhost:11434") + ")";
    }

    @Override
    public String generate(String model, String systemPrompt, String prompt, ImageData image)
            throws ProviderException {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        // With streaming off, the whole answer arrives as one JSON object instead of a series of
        // chunks.
        body.addProperty("stream", false);
        body.add("format", settings.planSchema());
        JsonObject options = new JsonObject();
        options.addProperty("temperature", settings.temperature());
        options.addProperty("num_predict", settings.maxOutputTokens());
        body.add("options", options);

        JsonArray messages = new JsonArray();
        JsonObject system = new JsonObject();
        system.addProperty("role", "system");
        system.addProperty("content", systemPrompt);
        messages.add(system);

        JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        user.addProperty("content", prompt);
        if (image != null) {
            JsonArray images = new JsonArray();
            images.add(image.base64());
            user.add("images", images);
        }
        messages.add(user);
        body.add("messages", messages);

        // Copied into a mutable map so the shared settings map stays unchanged; when a key is set,
        // it replaces any configured Authorization header.
        Map<String, String> headers = new LinkedHashMap<>(settings.extraHeaders());
        if (settings.hasKey()) {
            headers.put("Authorization", "Bearer " + settings.apiKey());
        }
        JsonObject root = HttpJson.post(
                settings.baseUrlOr("http://localhost:11434") + "/api/chat",
                headers, body, settings.timeout());
        // A done_reason of "length" means generation stopped at num_predict, leaving the JSON
        // incomplete.
        if (root.has("done_reason")
                && "length".equals(root.get("done_reason").getAsString())) {
            throw new ProviderException(ProviderException.Kind.RETRY,
                    ProviderException.Reason.INVALID,
                    "The plan was too long and got cut off (raise max-output-tokens)");
        }
        JsonObject message = root.getAsJsonObject("message");
        if (message == null || !message.has("content")) {
            throw new ProviderException(ProviderException.Kind.RETRY,
                    ProviderException.Reason.INVALID, "Answer without text");
        }
        return message.get("content").getAsString();
    }
}
