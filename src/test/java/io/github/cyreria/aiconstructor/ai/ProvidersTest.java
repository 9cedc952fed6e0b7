/*
 * Runs the four HTTP providers against local servers and checks that a good answer comes back as
 * plan JSON and that each failure maps to the expected Kind and Reason. The first test puts every
 * API through the same sequence: a successful call with an image, an unknown model, a wrong key
 * for keyed APIs only, and a closed port. The second test points providers at a server that
 * replies with whatever status and body the shared answer array holds at that moment. This covers
 * cut-off, blocked, refused and malformed answers.
 */
package io.github.cyreria.aiconstructor.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import io.github.cyreria.aiconstructor.ai.ProviderException.Kind;
import io.github.cyreria.aiconstructor.ai.ProviderException.Reason;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import standin.ModelServer;

class ProvidersTest {

    private static final JsonObject SCHEMA = JsonParser.parseString("{\"type\":\"object\"}").getAsJsonObject();
    /**
     * The eight PNG signature bytes, which is why the echoed plan name reports "image of 8 bytes".
     */
    private static final ImageData PNG = new ImageData(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, "image/png");

    /**
     * Only the key and the base URL change between calls; every other setting is the same for all
     * providers.
     */
    private static ProviderSettings settings(String key, String baseUrl) {
        return new ProviderSettings(key, baseUrl, Duration.ofSeconds(30), 0.5, 2048, SCHEMA, "json_schema",
                Map.of("X-Extra", "1"), true);
    }

    private static void assertFails(Kind kind, Reason reason, AIProvider provider, String model) {
        ProviderException e = assertThrows(ProviderException.class,
                () -> provider.generate(model, "system", "a 2 cube", null));
        // The provider's own message is passed as the assertion message, so a mismatch shows what
        // was reported.
        assertEquals(kind + " " + reason, e.kind() + " " + e.reason(), e.getMessage());
    }

    /**
     * path is appended to the server's base URL, and keyed marks the APIs whose key is expected to
     * be rejected when wrong.
     */
    private record Api(Function<ProviderSettings, AIProvider> create, String path, String model, boolean keyed) { }

    @Test
    void eachApiAnswersWithThePlanAndItsFailuresAreClassified() throws Exception {
        int closed;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so calls to it fail with NETWORK.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try (ModelServer models = ModelServer.start(0)) {
            for (Api api : List.of(new Api(GeminiProvider::new, "", "gemini-2.5-flash", true),
                    new Api(AnthropicProvider::new, "", "claude-sonnet-4-5", true),
                    new Api(OpenAICompatibleProvider::new, "/v1", "gpt-4o-mini", false),
                    new Api(OllamaProvider::new, "", "llama3.2", false))) {
                AIProvider provider = api.create().apply(settings(ModelServer.KEY, models.baseUrl() + api.path()));
                String plan = provider.generate(api.model(), "system", "a 2 glass cube", PNG);
                // The server echoes the MIME type, the image size and the prompt in the plan name,
                // which shows that all three were sent.
                assertEquals("image/png image of 8 bytes: a 2 glass cube",
                        JsonParser.parseString(plan).getAsJsonObject().get("name").getAsString());
                // An unknown model name must give SKIP_MODEL, so the generator moves on to the
                // next model instead of retrying.
                assertFails(Kind.SKIP_MODEL, Reason.UNAVAILABLE, provider, "nope");
                AIProvider wrongKey = api.create().apply(settings("wrong", models.baseUrl() + api.path()));
                // Only Gemini and Anthropic are marked keyed; the OpenAI-compatible and Ollama
                // providers are not checked with a wrong key.
                if (api.keyed()) {
                    assertFails(Kind.FATAL, Reason.OTHER, wrongKey, api.model());
                }
                AIProvider down = api.create().apply(settings(ModelServer.KEY, "http://127.0.0.1:" + closed + api.path()));
                assertFails(Kind.RETRY, Reason.NETWORK, down, api.model());
                provider.close();
            }
        }
    }

    @Test
    void cutOffPlansAreRetriedAndRefusalsAreFatal() throws IOException {
        // answer[0] holds the status and answer[1] the body; the handler reads both on each
        // request, and the loop sets them before each call.
        String[] answer = new String[2];
        HttpServer canned = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        canned.createContext("/", ex -> {
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        canned.start();
        // The key is empty because the canned handler never reads request headers.
        ProviderSettings local = settings("", "http://127.0.0.1:" + canned.getAddress().getPort());
        AIProvider gemini = new GeminiProvider(local);
        AIProvider openAi = new OpenAICompatibleProvider(local);
        AIProvider ollama = new OllamaProvider(local);
        // Each row holds a provider, a status, a body, the expected kind and the reason.
        // Truncation, empty candidates and non-JSON bodies retry as INVALID, while blocks,
        // prohibited content, refusals and 400 are fatal.
        Object[][] cases = {
            {gemini, "200", "{\"promptFeedback\":{\"blockReason\":\"SAFETY\"}}", Kind.FATAL, Reason.OTHER},
            {gemini, "200", "{\"candidates\":[{\"finishReason\":\"MAX_TOKENS\"}]}", Kind.RETRY, Reason.INVALID},
            {gemini, "200", "{\"candidates\":[{\"finishReason\":\"PROHIBITED_CONTENT\"}]}", Kind.FATAL, Reason.OTHER},
            {gemini, "200", "{\"candidates\":[]}", Kind.RETRY, Reason.INVALID},
            {openAi, "200", "{\"choices\":[{\"finish_reason\":\"length\",\"message\":{}}]}", Kind.RETRY, Reason.INVALID},
            {openAi, "200", "{\"choices\":[{\"message\":{\"refusal\":\"no\"}}]}", Kind.FATAL, Reason.OTHER},
            {openAi, "429", "{\"error\":{\"message\":\"slow down\"}}", Kind.RETRY, Reason.QUOTA},
            {ollama, "200", "{\"done_reason\":\"length\"}", Kind.RETRY, Reason.INVALID},
            {ollama, "200", "<html>", Kind.RETRY, Reason.INVALID},
            {ollama, "400", "{\"error\":\"bad\"}", Kind.FATAL, Reason.OTHER},
        };
        try {
            for (Object[] c : cases) {
                answer[0] = (String) c[1];
                answer[1] = (String) c[2];
                assertFails((Kind) c[3], (Reason) c[4], (AIProvider) c[0], "m");
            }
        } finally {
            // Stopping in finally keeps the server from outliving a failed assertion.
            canned.stop(0);
        }
    }
}
