package io.github.cyreria.aiconstructor.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

/**
 * Google Gemini over its REST API ({@code generateContent}): structured output
 * through {@code responseJsonSchema}, and images passed inline as base64.
 * Blocked prompts and safety stops are fatal; a plan cut off at the token
 * limit is retried.
 */
public final class GeminiProvider implements AIProvider {

    /** Finish reasons meaning the model refused or was stopped by a filter. */
    private static final Set<String> BLOCKED = Set.of(
            "SAFETY", "PROHIBITED_CONTENT", "BLOCKLIST", "SPII", "RECITATION");

    private final ProviderSettings settings;

    public GeminiProvider(ProviderSettings settings) {
        this.settings = settings;
    }

    @Override
    public String name() {
        return "Gemini";
    }

    @Override
    public String generate(String model, String systemPrompt, String prompt, ImageData image)
            throws ProviderException {
        JsonObject body = new JsonObject();
        JsonObject system = new JsonObject();
        system.add("parts", textParts(systemPrompt));
        body.add("systemInstruction", system);

        // The image part goes before the text part, as with the other backends.
        JsonArray parts = new JsonArray();
        if (image != null) {
            JsonObject inline = new JsonObject();
            inline.addProperty("mimeType", image.mimeType());
            inline.addProperty("data", image.base64());
            JsonObject part = new JsonObject();
            part.add("inlineData", inline);
            parts.add(part);
        }
        parts.addAll(textParts(prompt));
        JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        user.add("parts", parts);
        JsonArray contents = new JsonArray();
        contents.add(user);
        body.add("contents", contents);

        JsonObject config = new JsonObject();
        config.addProperty("temperature", settings.temperature());
        config.addProperty("maxOutputTokens", settings.maxOutputTokens());
        config.addProperty("responseMimeType", "application/json");
        // responseJsonSchema takes a plain JSON Schema, unlike the OpenAPI subset of
        // responseSchema.
        config.add("responseJsonSchema", settings.planSchema());
        body.add("generationConfig", config);

        // The key travels in a header rather than the query string, so it stays out of URLs.
        JsonObject root = HttpJson.post(
                settings.baseUrlOr("https://generativelanguage.googleapis.com")
                        + "/v1beta/models/" + model + ":generateContent",
                settings.hasKey() ? Map.of("x-goog-api-key", settings.apiKey()) : Map.of(),
                body, settings.timeout());

        // A blocked prompt comes back with no candidates and a block reason.
        JsonObject feedback = object(root, "promptFeedback");
        if (feedback != null && feedback.has("blockReason")) {
            throw declined(feedback.get("blockReason").getAsString());
        }
        JsonArray candidates = root.has("candidates") && root.get("candidates").isJsonArray()
                ? root.getAsJsonArray("candidates") : new JsonArray();
        JsonObject candidate = candidates.isEmpty() || !candidates.get(0).isJsonObject()
                ? new JsonObject() : candidates.get(0).getAsJsonObject();
        String finish = candidate.has("finishReason")
                ? candidate.get("finishReason").getAsString() : "";
        if (finish.equals("MAX_TOKENS")) {
            throw new ProviderException(ProviderException.Kind.RETRY,
                    ProviderException.Reason.INVALID,
                    "The plan was too long and got cut off (raise max-output-tokens)");
        }
        if (BLOCKED.contains(finish)) {
            throw declined(finish);
        }

        // Several text parts are concatenated; parts without text are skipped.
        StringBuilder text = new StringBuilder();
        JsonObject content = object(candidate, "content");
        if (content != null && content.has("parts") && content.get("parts").isJsonArray()) {
            for (JsonElement part : content.getAsJsonArray("parts")) {
                if (part.isJsonObject() && part.getAsJsonObject().has("text")) {
                    text.append(part.getAsJsonObject().get("text").getAsString());
                }
            }
        }
        if (text.isEmpty()) {
            throw new ProviderException(ProviderException.Kind.RETRY,
                    ProviderException.Reason.INVALID, "Answer without text");
        }
        return text.toString();
    }

    private static JsonArray textParts(String text) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        JsonArray parts = new JsonArray();
        parts.add(part);
        return parts;
    }

    private static JsonObject object(JsonObject parent, String key) {
        return parent.has(key) && parent.get(key).isJsonObject()
                ? parent.getAsJsonObject(key) : null;
    }

    /** A refusal or filter stop is the same for every model, so it ends the generation. */
    private static ProviderException declined(String reason) {
        return new ProviderException(ProviderException.Kind.FATAL, ProviderException.Reason.OTHER,
                "The model declined this request (" + reason + "). "
                        + "Try describing it differently.");
    }
}
