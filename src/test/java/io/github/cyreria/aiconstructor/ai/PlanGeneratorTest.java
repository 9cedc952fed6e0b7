/*
 * Tests PlanGenerator's model fallback loop against a scripted fake provider, and also its JSON
 * extraction and the HTTP status classification in ProviderException. Scripted maps each model
 * name to a queue of outcomes. A String outcome is returned as the answer, a Kind outcome is
 * thrown as a ProviderException, and an empty queue throws RETRY. run builds a generator over the
 * given models and round count and records each Progress callback as text in events, so a test can
 * assert the exact order of attempts. Every prompt that reaches the provider is kept in prompts.
 */
package io.github.cyreria.aiconstructor.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.cyreria.aiconstructor.ai.ProviderException.Kind;
import io.github.cyreria.aiconstructor.ai.ProviderException.Reason;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class PlanGeneratorTest {

    /** Answers each model from its script; an exhausted script retries. */
    private static final class Scripted implements AIProvider {
        /**
         * Remaining outcomes per model, consumed front to back by generate.
         */
        final Map<String, Deque<Object>> script = new HashMap<>();
        final List<String> events = new ArrayList<>();
        final List<String> prompts = new ArrayList<>();

        Scripted on(String model, Object... outcomes) {
            script.put(model, new ArrayDeque<>(Arrays.asList(outcomes)));
            return this;
        }

        @Override
        public String generate(String model, String system, String prompt, ImageData image)
                throws ProviderException {
            prompts.add(prompt);
            // A model with no script gets a fresh empty queue, so poll returns null and falls
            // through to the RETRY branch.
            Object outcome = script.getOrDefault(model, new ArrayDeque<>()).poll();
            if (outcome instanceof String text) {
                return text;
            }
            // error always uses Reason.OVERLOADED, so a scripted Kind appears in events as "model
            // OVERLOADED", and the message is the kind's name in lower case.
            throw outcome instanceof Kind kind ? error(kind) : error(Kind.RETRY);
        }

        @Override
        public String name() {
            return "scripted";
        }

        PlanGenerator.Result run(int rounds, String prompt, String... models) throws Exception {
            return new PlanGenerator(this, List.of(models), rounds, 0, "system", Logger.getLogger("test"))
                    .generate(prompt, null, new PlanGenerator.Progress() {
                        @Override
                        public void trying(String model, int attempt, int total) {
                            events.add(model + " " + attempt + "/" + total);
                        }

                        @Override
                        public void failed(String model, Reason reason) {
                            events.add(model + " " + reason);
                        }
                    });
        }

        /**
         * Expects the run to fail and returns the GenerationException message, so tests can assert
         * the user-facing text.
         */
        String fails(int rounds, String... models) {
            return assertThrows(PlanGenerator.GenerationException.class, () -> run(rounds, "p", models)).getMessage();
        }
    }

    private static ProviderException error(Kind kind) {
        return new ProviderException(kind, Reason.OVERLOADED, kind.name().toLowerCase());
    }

    @Test
    void roundsRetryEachModelUntilOneAnswers() throws Exception {
        // Rounds times models gives 6 attempts, numbered across models. a throws RETRY, b has no
        // script, "not json" counts as INVALID, b fails again, and a answers on attempt 5.
        Scripted p = new Scripted().on("a", Kind.RETRY, "not json", "{\"name\":\"x\"}");
        PlanGenerator.Result result = p.run(3, "p", "a", "b");
        assertEquals("a", result.model());
        assertEquals("x", result.plan().get("name").getAsString());
        assertEquals(List.of("a 1/6", "a OVERLOADED", "b 2/6", "b OVERLOADED", "a 3/6", "a INVALID", "b 4/6",
                "b OVERLOADED", "a 5/6"), p.events);
        // With no scripts, every attempt retries, so after 2 rounds the message names the last
        // model tried, b, with its "retry" message.
        assertEquals("The AI did not answer after several attempts. Last error: b: retry", new Scripted().fails(2, "a", "b"));
    }

    @Test
    void skippedModelsAreNotTriedAgainAndFatalStopsAtOnce() {
        Scripted skip = new Scripted().on("a", Kind.SKIP_MODEL);
        skip.fails(2, "a", "b");
        // After a is skipped in attempt 1, its turn in round 2 (attempt 3) is not reported, but
        // the count still advances, so b runs as 4/4.
        assertEquals(List.of("a 1/4", "a OVERLOADED", "b 2/4", "b OVERLOADED", "b 4/4", "b OVERLOADED"), skip.events);
        // When every model is skipped, the message differs from the one for exhausted retries.
        assertEquals("None of the configured models is available. Last error: b: skip_model",
                new Scripted().on("a", Kind.SKIP_MODEL).on("b", Kind.SKIP_MODEL).fails(3, "a", "b"));
        Scripted fatal = new Scripted().on("a", Kind.FATAL);
        // FATAL ends generation after the first attempt, and the exception's own message becomes
        // the result.
        assertEquals("fatal", fatal.fails(3, "a", "b"));
        assertEquals(List.of("a 1/6"), fatal.events);
        // An empty model list fails before any provider call.
        assertEquals("No models configured (provider.models).", new Scripted().fails(1));
    }

    @Test
    void blankPromptsAskForThePhoto() throws Exception {
        Scripted p = new Scripted().on("a", "{}");
        // A prompt of only whitespace is replaced by a fixed instruction before it reaches the
        // provider.
        p.run(1, " ", "a");
        assertEquals(List.of("Build the structure shown in the photo."), p.prompts);
    }

    @Test
    void extractJsonFindsTheObjectOrAsksForARetry() throws ProviderException {
        assertEquals(1, PlanGenerator.extractJson("```json\n{\"a\":1}\n```").get("a").getAsInt());
        assertEquals(1, PlanGenerator.extractJson("Here: {\"a\":1} done").get("a").getAsInt());
        // Empty text, an array, an unterminated object, text without braces and null all give
        // RETRY INVALID, so a bad answer costs one attempt rather than ending generation.
        for (String bad : new String[] {"", "[1, 2]", "{broken", "no braces", null}) {
            ProviderException e = assertThrows(ProviderException.class, () -> PlanGenerator.extractJson(bad));
            assertEquals(List.of(Kind.RETRY, Reason.INVALID), List.of(e.kind(), e.reason()));
        }
    }

    @Test
    void httpStatusesMapToTheRetryDecision() {
        // Auth and request errors are fatal, 404 skips the model, 408, 409 and 503 retry as
        // OVERLOADED, and 429 retries as QUOTA.
        Map<Integer, String> expected = Map.of(401, "FATAL OTHER", 403, "FATAL OTHER", 400, "FATAL OTHER",
                422, "FATAL OTHER", 404, "SKIP_MODEL UNAVAILABLE", 408, "RETRY OVERLOADED", 409,
                "RETRY OVERLOADED", 429, "RETRY QUOTA", 503, "RETRY OVERLOADED", 402, "FATAL OTHER");
        expected.forEach((status, decision) -> {
            ProviderException e = ProviderException.fromStatus(status, "d");
            assertEquals(decision, e.kind() + " " + e.reason(), "HTTP " + status);
        });
    }
}
