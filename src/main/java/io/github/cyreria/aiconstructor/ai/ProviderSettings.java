package io.github.cyreria.aiconstructor.ai;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Map;

/**
 * Provider-independent settings, read by {@code AIConstructor} from
 * config.yml and handed to each backend implementation.
 *
 * @param apiKey                empty for keyless local servers
 * @param baseUrl               empty string means the provider's default endpoint
 * @param planSchema            the build plan JSON Schema
 * @param openAiResponseFormat  {@code provider.openai.response-format}, default {@code json_schema}
 * @param extraHeaders          additional request headers
 * @param anthropicRefusalFallback see {@code provider.anthropic.refusal-fallback}
 */
public record ProviderSettings(
        String apiKey,
        String baseUrl,
        Duration timeout,
        double temperature,
        int maxOutputTokens,
        JsonObject planSchema,
        String openAiResponseFormat,
        Map<String, String> extraHeaders,
        boolean anthropicRefusalFallback) {

    /** Base URL with any trailing slash removed, with a provider default. */
    public String baseUrlOr(String defaultUrl) {
        String url = (baseUrl == null || baseUrl.isBlank()) ? defaultUrl : baseUrl.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public boolean hasKey() {
        // A key made only of whitespace counts as no key.
        return apiKey != null && !apiKey.isBlank();
    }
}
