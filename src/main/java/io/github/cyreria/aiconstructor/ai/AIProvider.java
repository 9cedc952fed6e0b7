package io.github.cyreria.aiconstructor.ai;

/**
 * A backend that turns a request into the raw JSON text of a build plan.
 *
 * <p>Failures are reported as a {@link ProviderException} with a
 * {@code Kind}, which drives the retry logic in {@link PlanGenerator}.
 *
 * <p>Shipped implementations:
 * <ul>
 *   <li>{@link GeminiProvider}</li>
 *   <li>{@link AnthropicProvider} – Claude models, via the official SDK</li>
 *   <li>{@link OpenAICompatibleProvider} – servers speaking OpenAI chat completions</li>
 *   <li>{@link OllamaProvider} – Ollama's native local API</li>
 * </ul>
 *
 * <p>To add a provider, implement this interface and register it in
 * {@code AIConstructor#reloadAll} under a new {@code provider.type} value.
 */
public interface AIProvider extends AutoCloseable {

    /**
     * Calls the model and returns the raw JSON text of the answer.
     *
     * @param model  model identifier, passed as the provider expects it
     * @param image  photo to show to the model, or null for a text-only request
     */
    String generate(String model, String systemPrompt, String userPrompt, ImageData image)
            throws ProviderException;

    /** Name shown in logs. */
    String name();

    /** Releases resources held by the provider; default is nothing. */
    @Override
    default void close() { }
}
