package io.github.cyreria.aiconstructor.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Provider-independent driver of build-plan generation.
 *
 * <p>The outer loop repeats rounds; the inner loop tries each configured
 * model in turn. All talk with the actual backend goes through
 * {@link AIProvider}; this class never sees an HTTP status or an SDK
 * exception, only the {@link ProviderException} kind the provider
 * classified.
 */
public final class PlanGenerator {

    public record Result(JsonObject plan, String model, long millis) { }

    /** Callback for progress reporting (called from the generating thread). */
    public interface Progress {
        void trying(String model, int attempt, int total);
        void failed(String model, ProviderException.Reason reason);
    }

    public static final class GenerationException extends Exception {
        public GenerationException(String message) {
            super(message);
        }
    }

    private final AIProvider provider;
    private final List<String> models;
    private final int rounds;
    private final long retryDelayMs;
    private final String systemPrompt;
    private final Logger log;

    public PlanGenerator(AIProvider provider, List<String> models, int rounds,
                         long retryDelayMs, String systemPrompt, Logger log) {
        this.provider = provider;
        // The model list is a snapshot, so later changes to the config list do not affect this
        // generator.
        this.models = List.copyOf(models);
        // At least one round always runs. A negative delay is clamped to 0 because Thread.sleep
        // rejects negative values.
        this.rounds = Math.max(1, rounds);
        this.retryDelayMs = Math.max(0, retryDelayMs);
        this.systemPrompt = systemPrompt;
        this.log = log;
    }

    public AIProvider provider() {
        return provider;
    }

    public List<String> models() {
        return models;
    }

    public Result generate(String prompt, ImageData image, Progress progress)
            throws GenerationException, InterruptedException {
        if (models.isEmpty()) {
            throw new GenerationException("No models configured (provider.models).");
        }
        // A blank prompt still gets a request text, which is meant for photo-only builds.
        String request = (prompt == null || prompt.isBlank())
                ? "Build the structure shown in the photo."
                : prompt;

        // With 3 rounds and 2 models, total is 6.
        int total = rounds * models.size();
        int attempt = 0;
        String lastError = "no answer";
        Set<String> skipped = new HashSet<>();

        for (int round = 0; round < rounds; round++) {
            for (String model : models) {
                // Attempts are counted even for skipped models, so the numbers shown stay on the
                // same scale as total.
                attempt++;
                if (skipped.contains(model)) {
                    continue;
                }
                progress.trying(model, attempt, total);

                // The elapsed time covers only the successful call and its parsing.
                long start = System.currentTimeMillis();
                try {
                    String raw = provider.generate(model, systemPrompt, request, image);
                    // A parse failure throws a RETRY ProviderException and is handled like a
                    // provider failure.
                    JsonObject plan = extractJson(raw);
                    return new Result(plan, model, System.currentTimeMillis() - start);
                } catch (ProviderException e) {
                    lastError = model + ": " + e.getMessage();
                    log.info("Attempt " + attempt + "/" + total + " failed - " + lastError);
                    switch (e.kind()) {
                        // Configuration problems are identical for every
                        // model and round: report them immediately.
                        case FATAL -> throw new GenerationException(e.getMessage());
                        // This model is missing for this account: remember it
                        // for the later rounds.
                        case SKIP_MODEL -> skipped.add(model);
                        // Only RETRY waits. A skipped model moves on to the next one immediately.
                        // An interrupt during the sleep ends generation by propagating.
                        case RETRY -> Thread.sleep(retryDelayMs);
                    }
                    // This is never reached for FATAL, because the switch has already thrown.
                    progress.failed(model, e.reason());

                    // If every configured model has been dismissed as
                    // unavailable, repeating rounds cannot help either.
                    if (skipped.size() == models.size()) {
                        throw new GenerationException("None of the configured models is "
                                + "available. Last error: " + lastError);
                    }
                }
            }
        }
        // This is reached only after every attempt has failed with RETRY or SKIP_MODEL.
        throw new GenerationException("The AI did not answer after several attempts. Last " +
                "error: " + lastError);
    }

    /**
     * Normally the answer is a clean JSON object. Models sometimes wrap it in
     * a code fence or prepend a sentence, so we extract the first
     * '{'…last '}' span as a fallback. Failure to parse is retryable.
     */
    static JsonObject extractJson(String text) throws ProviderException {
        if (text == null || text.isBlank()) {
            throw new ProviderException(ProviderException.Kind.RETRY,
                    ProviderException.Reason.INVALID, "Empty answer");
        }
        try {
            // getAsJsonObject throws IllegalStateException when the text parses to something other
            // than an object, such as an array.
            return JsonParser.parseString(text.trim()).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException first) {
            // fall through to brace extraction
        }
        // For example, "Here: {\"a\":1} done" gives the span {"a":1}. Text with several objects
        // spans from the first '{' to the last '}'.
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start >= 0 && end > start) {
            try {
                return JsonParser.parseString(text.substring(start, end + 1)).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException second) {
                // fall through
            }
        }
        throw new ProviderException(ProviderException.Kind.RETRY,
                ProviderException.Reason.INVALID, "The answer is not a valid JSON plan");
    }
}
