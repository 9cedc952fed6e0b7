package io.github.cyreria.aiconstructor.ai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Any server speaking OpenAI's chat completions ({@code /chat/completions}):
 * OpenAI itself, or local and hosted compatible servers. Structured output
 * follows {@code provider.openai.response-format}; images go in as data URLs.
 */
public final class OpenAICompatibleProvider implements AIProvider {

    private final ProviderSettings settings;

    public OpenAICompatibleProvider(ProviderSettings settings) {
        this.settings = settings;
    }

    @Override
    public String name() {
        return "OpenAI-compatible (" + settings.baseUrlOr("https://api.openai.com/v1") + ")";
    }

    @Override
    public String generate(String model, String systemPrompt, String prompt, ImageData image)
            throws ProviderException {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);

        JsonArray messages = new JsonArray();
        JsonObject system = new JsonObject();
        system.addProperty("role", "system");
        system.addProperty("content", systemPrompt);
        messages.add(system);

        JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        if (image == null) {
            user.addProperty("content", prompt);
        } else {
            // With an image the content becomes a list of parts: the text, then the image.
            JsonArray content = new JsonArray();
            JsonObject text = new JsonObject();
            text.addProperty("type", "text");
            text.addProperty("text", prompt);
            content.add(text);
            JsonObject url = new JsonObject();
            url.addProperty("url", "data:" + image.mimeType() + ";base64," + image.base64());
            JsonObject picture = new JsonObject();
            picture.addProperty("type", "image_url");
            picture.add("image_url", url);
            content.add(picture);
            user.add("content", content);
        }
        messages.add(user);
        body.add("messages", messages);
        body.addProperty("temperature", settings.temperature());
        body.addProperty("max_tokens", settings.maxOutputTokens());

        // Not every compatible server supports json_schema, so the format is configurable;
        // any other value (e.g. "none") sends no response_format at all.
        String format = settings.openAiResponseFormat() == null
                ? "" : settings.openAiResponseFormat().trim().toLowerCase(Locale.ROOT);
        if (format.equals("json_schema")) {
            JsonObject schema = new JsonObject();
            schema.addProperty("name", "build_plan");
            schema.add("schema", settings.planSchema());
            JsonObject responseFormat = new JsonObject();
            responseFormat.addProperty("type", "json_schema");
            responseFormat.add("json_schema", schema);
            body.add("response_format", responseFormat);
        } else if (format.equals("json_object")) {
            JsonObject responseFormat = new JsonObject();
            responseFormat.addProperty("type", "json_object");
            body.add("response_format", responseFormat);
        }

        // As in OllamaProvider, Authorization is put last and wins over an extra header of the
        // same name.
        Map<String, String> headers = new LinkedHashMap<>(settings.extraHeaders());
        if (settings.hasKey()) {
            headers.put("Authorization", "Bearer " + settings.apiKey());
        }
        JsonObject root = HttpJson.post(
                settings.baseUrlOr("https://api.openai.com/v1") + "/chat/completions",
                headers, body, settings.timeout());

        JsonArray choices = root.has("choices") && root.get("choices").isJsonArray()
                ? root.getAsJsonArray("choices") : new JsonArray();
        JsonObject choice = choices.isEmpty() || !choices.get(0).isJsonObject()
                ? new JsonObject() : choices.get(0).getAsJsonObject();
        if (isString(choice.get("finish_reason"))
                && choice.get("finish_reason").getAsString().equals("length")) {
            throw new ProviderException(ProviderException.Kind.RETRY,
                    ProviderException.Reason.INVALID,
                    "The plan was too long and got cut off (raise max-output-tokens)");
        }
        JsonObject message = choice.has("message") && choice.get("message").isJsonObject()
                ? choice.getAsJsonObject("message") : new JsonObject();
        // A refusal is sent instead of content and is the same for every model.
        if (isString(message.get("refusal"))) {
            throw new ProviderException(ProviderException.Kind.FATAL,
                    ProviderException.Reason.OTHER,
                    "The model declined this request. Try describing it differently.");
        }
        if (!isString(message.get("content"))) {
            throw new ProviderException(ProviderException.Kind.RETRY,
                    ProviderException.Reason.INVALID, "Answer without text");
        }
        return message.get("content").getAsString();
    }

    /** Non-null JSON string; JSON null and missing keys are both false. */
    private static boolean isString(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString();
    }
}
