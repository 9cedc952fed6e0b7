package io.github.cyreria.aiconstructor.ai;

import com.anthropic.client.AnthropicClient;
import com.anthropic.client.okhttp.AnthropicOkHttpClient;
import com.anthropic.core.JsonValue;
import com.anthropic.errors.AnthropicIoException;
import com.anthropic.errors.AnthropicRetryableException;
import com.anthropic.errors.AnthropicServiceException;
import com.anthropic.errors.BadRequestException;
import com.anthropic.errors.InternalServerException;
import com.anthropic.errors.NotFoundException;
import com.anthropic.errors.PermissionDeniedException;
import com.anthropic.errors.RateLimitException;
import com.anthropic.errors.UnauthorizedException;
import com.anthropic.errors.UnprocessableEntityException;
import com.anthropic.models.messages.Base64ImageSource;
import com.anthropic.models.messages.ContentBlockParam;
import com.anthropic.models.messages.ImageBlockParam;
import com.anthropic.models.messages.JsonOutputFormat;
import com.anthropic.models.messages.Message;
import com.anthropic.models.messages.MessageCreateParams;
import com.anthropic.models.messages.OutputConfig;
import com.anthropic.models.messages.StopReason;
import com.anthropic.models.messages.TextBlock;
import com.anthropic.models.messages.TextBlockParam;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Claude backend on the official {@code com.anthropic:anthropic-java} SDK.
 *
 * <p>The client is built once and reused; SDK retries are disabled and the
 * SDK's typed errors are translated into {@link ProviderException}s.
 *
 * <ul>
 *   <li>Structured output: {@code output_config.format} with the full JSON
 *       Schema of the plan.</li>
 *   <li>Vision: an image block next to the text block.</li>
 *   <li>Server-side fallback: when the refusal fallback is enabled and the
 *       model supports it, the request carries the beta header and a
 *       {@code fallbacks} body property.</li>
 *   <li>Refusals are fatal; a plan cut off at the token limit is retried.</li>
 * </ul>
 */
public final class AnthropicProvider implements AIProvider {

    /** Beta enabling server-side fallbacks. */
    private static final String FALLBACK_BETA = "server-side-fallback-2026-07-01";

    private final ProviderSettings settings;
    private final AnthropicClient client;
    private final JsonOutputFormat.Schema schema;

    public AnthropicProvider(ProviderSettings settings) {
        this.settings = settings;

        // One client per provider instance. It is closed in close(), which runs on every reload
        // and on disable.
        AnthropicOkHttpClient.Builder builder = AnthropicOkHttpClient.builder()
                .apiKey(settings.apiKey())
                .timeout(settings.timeout())
                // The plan generator owns the retry/model-rotation policy.
                .maxRetries(0);
        // The default endpoint is only overridden when a base URL is set. baseUrlOr also strips
        // one trailing slash.
        if (settings.baseUrl() != null && !settings.baseUrl().isBlank()) {
            builder.baseUrl(settings.baseUrlOr(""));
        }
        this.client = builder.build();

        // Structured output wants the schema as a JSON value tree: the Gson
        // object is converted to a map and each entry re-expressed as the
        // SDK's JsonValue.
        Map<String, Object> raw = new Gson().fromJson(settings.planSchema(),
                new TypeToken<Map<String, Object>>() { }.getType());
        JsonOutputFormat.Schema.Builder schemaBuilder = JsonOutputFormat.Schema.builder();
        // Each top-level schema key becomes an additional property, so the plan schema is sent
        // as-is. Gson turns the schema's numbers into Double values in this map.
        raw.forEach((k, v) -> schemaBuilder.putAdditionalProperty(k, JsonValue.from(v)));
        this.schema = schemaBuilder.build();
    }

    @Override
    public String name() {
        return "Anthropic";
    }

    @Override
    public String generate(String model, String systemPrompt, String prompt, ImageData image)
            throws ProviderException {
        List<ContentBlockParam> blocks = new ArrayList<>();
        // The image block goes before the text block. With no image the request is text only. The
        // media type is the mime string from ImageData.
        if (image != null) {
            blocks.add(ContentBlockParam.ofImage(ImageBlockParam.builder()
                    .source(Base64ImageSource.builder()
                            .data(image.base64())
                            .mediaType(Base64ImageSource.MediaType.of(image.mimeType()))
                            .build())
                    .build()));
        }
        blocks.add(ContentBlockParam.ofText(TextBlockParam.builder().text(prompt).build()));

        MessageCreateParams.Builder params = MessageCreateParams.builder()
                .model(model)
                .maxTokens(settings.maxOutputTokens())
                .system(systemPrompt)
                .outputConfig(OutputConfig.builder()
                        .format(JsonOutputFormat.builder().schema(schema).build())
                        .build())
                .addUserMessageOfBlockParams(blocks);

        // Server-side fallback is requested only for model families that
        // support it.
        if (settings.anthropicRefusalFallback() && supportsServerFallback(model)) {
            // The beta header and the fallbacks body property are sent together or not at all.
            params.putAdditionalHeader("anthropic-beta", FALLBACK_BETA);
            params.putAdditionalBodyProperty("fallbacks", JsonValue.from("default"));
        }

        Message response;
        try {
            // The specific SDK errors are caught before AnthropicServiceException, their common
            // supertype, so they keep their own classification.
            response = client.messages().create(params.build());
        } catch (UnauthorizedException | PermissionDeniedException e) {
            throw new ProviderException(ProviderException.Kind.FATAL,
                    ProviderException.Reason.OTHER,
                    "The Anthropic API key is invalid or not allowed: " + e.getMessage());
        } catch (BadRequestException | UnprocessableEntityException e) {
            throw new ProviderException(ProviderException.Kind.FATAL,
                    ProviderException.Reason.OTHER,
                    "Request rejected by Anthropic: " + e.getMessage());
        } catch (NotFoundException e) {
            // Model id not available to the key.
            throw new ProviderException(ProviderException.Kind.SKIP_MODEL,
                    ProviderException.Reason.UNAVAILABLE, "Model not found: " + model);
        } catch (RateLimitException e) {
            // Rate limits are retried after the generator's delay rather than skipping the model.
            throw new ProviderException(ProviderException.Kind.RETRY,
                    ProviderException.Reason.QUOTA, "Rate limited: " + e.getMessage());
        } catch (InternalServerException e) {
            // Server errors and overload are transient, so the same model is tried again in a
            // later attempt.
            throw new ProviderException(ProviderException.Kind.RETRY,
                    ProviderException.Reason.OVERLOADED,
                    "Anthropic overloaded/unavailable (HTTP " + e.statusCode() + ")");
        } catch (AnthropicServiceException e) {
            // Any other HTTP error status: classify it the provider-neutral way.
            throw ProviderException.fromStatus(e.statusCode(), e.getMessage());
        } catch (AnthropicIoException | AnthropicRetryableException e) {
            // Connection failures and timeouts are retried too, since the SDK itself does no
            // retries here.
            throw new ProviderException(ProviderException.Kind.RETRY,
                    ProviderException.Reason.NETWORK, "Network error: " + e.getMessage());
        }

        // A refusal ends the generation; a plan cut off mid-JSON is retried.
        StopReason stop = response.stopReason().orElse(null);
        // The stop reason may be absent. Comparing from the constant side handles that null.
        if (StopReason.REFUSAL.equals(stop)) {
            throw new ProviderException(ProviderException.Kind.FATAL,
                    ProviderException.Reason.OTHER,
                    "The model declined this request. Try describing it differently.");
        }
        // MAX_TOKENS means the JSON is incomplete. Retrying lets another model or round try again,
        // which may fit.
        if (StopReason.MAX_TOKENS.equals(stop)) {
            throw new ProviderException(ProviderException.Kind.RETRY,
                    ProviderException.Reason.INVALID, "The plan was too long and got cut off "
                    + "(raise max-output-tokens)");
        }

        // Only text blocks are kept, and several of them are concatenated. An answer with no text
        // gives "", which extractJson rejects as a retryable empty answer.
        return response.content().stream()
                .flatMap(block -> block.text().stream())
                .map(TextBlock::text)
                .collect(Collectors.joining());
    }

    /** Model families that receive the server-side fallback request. */
    private static boolean supportsServerFallback(String model) {
        // This is a prefix match, so any model id starting with these prefixes qualifies.
        return model.startsWith("claude-opus-5") || model.startsWith("claude-fable-5-1");
    }

    @Override
    public void close() {
        client.close();
    }
}
