package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.bukkit.Material;

/**
 * Stand-in for the Gemini, Anthropic, OpenAI-compatible and Ollama servers, and for the language
 * model behind them: each API's route reads the request in that API's own format and answers a
 * build plan computed from the prompt's words (shape, size, blocks). It also serves image links
 * for proxied GETs, so photo downloads work without the internet.
 */
public final class ModelServer implements AutoCloseable {

    /** The only API key Gemini and Anthropic accept. */
    public static final String KEY = "stand-in-key";
    /** Models every route knows; any other model id is answered with 404. */
    public static final List<String> MODELS = List.of("gemini-2.5-flash", "gemini-2.5-flash-lite",
            "claude-sonnet-4-5", "gpt-4o-mini", "llama3.2");

    private static final Pattern NUMBER = Pattern.compile("\\d+");
    private static final String GEMINI_PREFIX = "/v1beta/models/";
    private static final String GEMINI_SUFFIX = ":generateContent";

    private final HttpServer server;
    private final AtomicLong ids = new AtomicLong();

    private ModelServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static ModelServer start(int port) {
        try {
            HttpServer http = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ModelServer models = new ModelServer(http);
            http.createContext("/", models::handle);
            http.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
            http.start();
            return models;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // --- routing ----------------------------------------------------------------------------

    /** What one API call asked: the user's text, and the image that came with it (or null). */
    private record Request(String prompt, String imageMime, byte[] image) { }

    /** An answer to send: HTTP status and JSON body. */
    private record Reply(int status, JsonObject body) { }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // A proxied GET carries an absolute URI; getPath() is the same either way.
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET")) {
                image(ex, path);
                return;
            }
            JsonObject body;
            try {
                body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                body = null;
            }
            Reply reply;
            if (!ex.getRequestMethod().equals("POST")) {
                reply = new Reply(405, openAiError("method not allowed"));
            } else if (path.startsWith(GEMINI_PREFIX) && path.endsWith(GEMINI_SUFFIX)) {
                reply = gemini(ex, path.substring(GEMINI_PREFIX.length(),
                        path.length() - GEMINI_SUFFIX.length()), body);
            } else if (path.equals("/v1/chat/completions")) {
                reply = openAi(body);
            } else if (path.equals("/api/chat")) {
                reply = ollama(body);
            } else if (path.equals("/v1/messages")) {
                reply = anthropic(ex, body);
            } else {
                reply = new Reply(404, openAiError("no route for " + path));
            }
            send(ex, reply.status(), "application/json", reply.body().toString());
        } catch (RuntimeException e) {
            // The stand-in has a bug or got a request it cannot read: answer 500 and go on.
            send(ex, 500, "application/json", openAiError(String.valueOf(e)).toString());
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body)
            throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    // --- Gemini -----------------------------------------------------------------------------

    private Reply gemini(HttpExchange ex, String model, JsonObject body) {
        if (!KEY.equals(ex.getRequestHeaders().getFirst("x-goog-api-key"))) {
            return new Reply(401, geminiError(401, "API key not valid", "UNAUTHENTICATED"));
        }
        if (!MODELS.contains(model)) {
            return new Reply(404, geminiError(404, "models/" + model + " is not found",
                    "NOT_FOUND"));
        }
        if (body == null || !body.has("contents")) {
            return new Reply(400, geminiError(400, "contents is required", "INVALID_ARGUMENT"));
        }
        // The user's text parts are joined; an inlineData part is the image.
        StringBuilder text = new StringBuilder();
        String mime = null;
        byte[] image = null;
        for (JsonElement content : body.getAsJsonArray("contents")) {
            JsonObject c = content.getAsJsonObject();
            if (!"user".equals(string(c, "role"))) continue;
            for (JsonElement part : c.getAsJsonArray("parts")) {
                JsonObject p = part.getAsJsonObject();
                if (p.has("text")) text.append(p.get("text").getAsString());
                if (p.has("inlineData")) {
                    JsonObject inline = p.getAsJsonObject("inlineData");
                    mime = string(inline, "mimeType");
                    image = decode(string(inline, "data"));
                    if (image == null) {
                        return new Reply(400, geminiError(400, "Invalid base64 image data",
                                "INVALID_ARGUMENT"));
                    }
                }
            }
        }
        JsonObject content = new JsonObject();
        content.addProperty("role", "model");
        JsonArray parts = new JsonArray();
        JsonObject part = new JsonObject();
        part.addProperty("text", plan(new Request(text.toString(), mime, image)));
        parts.add(part);
        content.add("parts", parts);
        JsonObject candidate = new JsonObject();
        candidate.add("content", content);
        candidate.addProperty("finishReason", "STOP");
        JsonArray candidates = new JsonArray();
        candidates.add(candidate);
        JsonObject answer = new JsonObject();
        answer.add("candidates", candidates);
        answer.addProperty("modelVersion", model);
        return new Reply(200, answer);
    }

    private static JsonObject geminiError(int code, String message, String status) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.addProperty("status", status);
        JsonObject root = new JsonObject();
        root.add("error", error);
        return root;
    }

    // --- OpenAI -----------------------------------------------------------------------------

    private Reply openAi(JsonObject body) {
        String model = body == null ? null : string(body, "model");
        if (model == null || !body.has("messages")) {
            return new Reply(400, openAiError("model and messages are required"));
        }
        if (!MODELS.contains(model)) {
            return new Reply(404, openAiError("The model `" + model + "` does not exist"));
        }
        // The user's content is a string, or a list of text and image_url parts.
        StringBuilder text = new StringBuilder();
        String mime = null;
        byte[] image = null;
        for (JsonObject m : userMessages(body)) {
            JsonElement content = m.get("content");
            if (content.isJsonPrimitive()) {
                text.append(content.getAsString());
                continue;
            }
            for (JsonElement part : content.getAsJsonArray()) {
                JsonObject p = part.getAsJsonObject();
                if ("text".equals(string(p, "type"))) text.append(string(p, "text"));
                if ("image_url".equals(string(p, "type"))) {
                    // data:<mime>;base64,<data>
                    String url = string(p.getAsJsonObject("image_url"), "url");
                    int comma = url == null ? -1 : url.indexOf(";base64,");
                    image = comma < 0 ? null : decode(url.substring(comma + 8));
                    if (image == null || !url.startsWith("data:")) {
                        return new Reply(400, openAiError("Invalid image_url: expected a "
                                + "base64 data URL"));
                    }
                    mime = url.substring(5, comma);
                }
            }
        }
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", plan(new Request(text.toString(), mime, image)));
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", "chatcmpl-standin-" + ids.incrementAndGet());
        answer.addProperty("object", "chat.completion");
        answer.addProperty("created", System.currentTimeMillis() / 1000);
        answer.addProperty("model", model);
        answer.add("choices", choices);
        return new Reply(200, answer);
    }

    private static JsonObject openAiError(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", "invalid_request_error");
        JsonObject root = new JsonObject();
        root.add("error", error);
        return root;
    }

    // --- Ollama -----------------------------------------------------------------------------

    private Reply ollama(JsonObject body) {
        String model = body == null ? null : string(body, "model");
        if (model == null || !body.has("messages")) {
            return new Reply(400, ollamaError("model and messages are required"));
        }
        if (!MODELS.contains(model)) {
            return new Reply(404, ollamaError("model '" + model + "' not found"));
        }
        // The content is a string; images are raw base64 strings without a mime type.
        StringBuilder text = new StringBuilder();
        String mime = null;
        byte[] image = null;
        for (JsonObject m : userMessages(body)) {
            text.append(m.get("content").getAsString());
            if (m.has("images")) {
                for (JsonElement img : m.getAsJsonArray("images")) {
                    image = decode(img.getAsString());
                    if (image == null) {
                        return new Reply(400, ollamaError("illegal base64 data in images"));
                    }
                    mime = sniff(image);
                }
            }
        }
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", plan(new Request(text.toString(), mime, image)));
        JsonObject answer = new JsonObject();
        answer.addProperty("model", model);
        answer.add("message", message);
        answer.addProperty("done", true);
        answer.addProperty("done_reason", "stop");
        return new Reply(200, answer);
    }

    private static JsonObject ollamaError(String message) {
        JsonObject root = new JsonObject();
        root.addProperty("error", message);
        return root;
    }

    // --- Anthropic --------------------------------------------------------------------------

    private Reply anthropic(HttpExchange ex, JsonObject body) {
        if (!KEY.equals(ex.getRequestHeaders().getFirst("x-api-key"))) {
            return new Reply(401, anthropicError("authentication_error", "invalid x-api-key"));
        }
        String model = body == null ? null : string(body, "model");
        if (model == null || !body.has("messages")) {
            return new Reply(400, anthropicError("invalid_request_error",
                    "model and messages are required"));
        }
        if (!MODELS.contains(model)) {
            return new Reply(404, anthropicError("not_found_error", "model: " + model));
        }
        // The content is a string, or a list of text and image blocks.
        StringBuilder text = new StringBuilder();
        String mime = null;
        byte[] image = null;
        for (JsonObject m : userMessages(body)) {
            JsonElement content = m.get("content");
            if (content.isJsonPrimitive()) {
                text.append(content.getAsString());
                continue;
            }
            for (JsonElement block : content.getAsJsonArray()) {
                JsonObject b = block.getAsJsonObject();
                if ("text".equals(string(b, "type"))) text.append(string(b, "text"));
                if ("image".equals(string(b, "type"))) {
                    JsonObject source = b.getAsJsonObject("source");
                    mime = string(source, "media_type");
                    image = decode(string(source, "data"));
                    if (image == null) {
                        return new Reply(400, anthropicError("invalid_request_error",
                                "messages: image source data is not valid base64"));
                    }
                }
            }
        }
        String plan = plan(new Request(text.toString(), mime, image));
        JsonObject block = new JsonObject();
        block.addProperty("type", "text");
        block.addProperty("text", plan);
        block.add("citations", JsonNull.INSTANCE);
        JsonArray content = new JsonArray();
        content.add(block);
        // Rough token counts: about four characters per token.
        JsonObject usage = new JsonObject();
        usage.addProperty("input_tokens", Math.max(1, body.toString().length() / 4));
        usage.addProperty("output_tokens", Math.max(1, plan.length() / 4));
        for (String key : List.of("cache_creation", "cache_creation_input_tokens",
                "cache_read_input_tokens", "inference_geo", "server_tool_use")) {
            usage.add(key, JsonNull.INSTANCE);
        }
        usage.addProperty("service_tier", "standard");
        JsonObject answer = new JsonObject();
        answer.addProperty("id", "msg_standin_" + ids.incrementAndGet());
        answer.addProperty("type", "message");
        answer.addProperty("role", "assistant");
        answer.addProperty("model", model);
        answer.add("content", content);
        answer.addProperty("stop_reason", "end_turn");
        answer.add("stop_sequence", JsonNull.INSTANCE);
        answer.add("container", JsonNull.INSTANCE);
        answer.add("usage", usage);
        return new Reply(200, answer);
    }

    private static JsonObject anthropicError(String type, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("message", message);
        JsonObject root = new JsonObject();
        root.addProperty("type", "error");
        root.add("error", error);
        return root;
    }

    // --- image links ------------------------------------------------------------------------

    /** A small generated picture for .png / .jpg / .jpeg links; a web page for anything else. */
    private static void image(HttpExchange ex, String path) throws IOException {
        String p = path.toLowerCase(Locale.ROOT);
        String format = p.endsWith(".png") ? "png"
                : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "jpeg" : null;
        if (format == null) {
            send(ex, 200, "text/html", "<html>not an image</html>");
            return;
        }
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                img.setRGB(x, y, new Color(x * 16, y * 16, 128).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        send(ex, 200, "image/" + format, out.toByteArray());
    }

    // --- the "model" ------------------------------------------------------------------------

    /**
     * The build plan for a prompt. Words pick the shape and blocks, the first number the size;
     * the first block is the shape's, every further block is stacked above the shape's centre.
     */
    private static String plan(Request request) {
        String prompt = request.prompt().strip();
        Matcher number = NUMBER.matcher(prompt);
        int n = 5;
        if (number.find()) {
            String digits = number.group();
            n = digits.length() > 3 ? 64 : Math.max(1, Math.min(64, Integer.parseInt(digits)));
        }

        String shape = null;
        Set<String> blocks = new LinkedHashSet<>();
        for (String raw : prompt.toLowerCase(Locale.ROOT).split("[^a-z0-9_:]+")) {
            String word = raw.replaceAll("^:+|:+$", "");
            if (word.isEmpty()) continue;
            if (shape == null) shape = shape(word);
            if (word.startsWith("minecraft:")) {
                blocks.add(word);
            } else {
                Material m = Material.matchMaterial(word);
                if (m != null && m.isBlock() && !m.isAir()) {
                    blocks.add("minecraft:" + m.name().toLowerCase(Locale.ROOT));
                }
            }
        }
        if (blocks.isEmpty()) blocks.add("minecraft:stone");
        String block = blocks.iterator().next();

        // Each case gives the part and the cell just above the shape's centre.
        int mid = (n - 1) / 2;
        int half = n / 2;
        int radius = Math.max(1, half);
        JsonObject part = new JsonObject();
        part.addProperty("shape", shape == null ? "fill" : shape);
        part.addProperty("block", block);
        int[] top;
        switch (shape == null ? "fill" : shape) {
            case "cylinder" -> {
                part.add("center", vec(half, 0, half));
                part.addProperty("radius", radius);
                part.addProperty("height", n * 2);
                part.addProperty("hollow", true);
                top = new int[] {half, n * 2, half};
            }
            case "sphere" -> {
                part.add("center", vec(half, half, half));
                part.addProperty("radius", radius);
                part.addProperty("hollow", true);
                top = new int[] {half, half + radius + 1, half};
            }
            case "pyramid" -> {
                part.add("from", vec(0, 0, 0));
                part.add("to", vec(n - 1, 0, n - 1));
                top = new int[] {mid, (n + 1) / 2, mid};
            }
            case "line" -> {
                part.add("from", vec(0, 0, 0));
                part.add("to", vec(0, 0, n - 1));
                top = new int[] {0, 1, mid};
            }
            default -> {
                // fill, hollow_box and walls: the n x n x n box from the origin
                part.add("from", vec(0, 0, 0));
                part.add("to", vec(n - 1, n - 1, n - 1));
                top = new int[] {mid, n, mid};
            }
        }
        JsonArray parts = new JsonArray();
        parts.add(part);
        int y = top[1];
        for (String extra : blocks) {
            if (extra.equals(block)) continue;
            JsonObject on = new JsonObject();
            on.addProperty("shape", "block");
            on.addProperty("block", extra);
            on.add("from", vec(top[0], y++, top[2]));
            parts.add(on);
        }

        JsonObject plan = new JsonObject();
        plan.addProperty("name", request.image() == null ? prompt
                : request.imageMime() + " image of " + request.image().length + " bytes: "
                        + prompt);
        plan.add("parts", parts);
        return plan.toString();
    }

    /** The shape a word asks for, or null. */
    private static String shape(String word) {
        return switch (word) {
            case "cube", "box", "fill" -> "fill";
            case "house", "room", "hollow" -> "hollow_box";
            case "wall", "walls" -> "walls";
            case "tower", "cylinder", "column" -> "cylinder";
            case "sphere", "ball", "dome" -> "sphere";
            case "pyramid" -> "pyramid";
            case "line", "bridge" -> "line";
            default -> null;
        };
    }

    // --- helpers ----------------------------------------------------------------------------

    private static List<JsonObject> userMessages(JsonObject body) {
        return body.getAsJsonArray("messages").asList().stream()
                .map(JsonElement::getAsJsonObject)
                .filter(m -> "user".equals(string(m, "role")))
                .toList();
    }

    private static String string(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive()
                ? o.get(key).getAsString() : null;
    }

    /** Decoded base64, or null when it is missing or not base64. */
    private static byte[] decode(String base64) {
        try {
            return base64 == null ? null : Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Ollama sends no mime type, so it is read from the leading bytes. */
    private static String sniff(byte[] b) {
        if (b.length >= 4 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        }
        if (b.length >= 12 && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') {
            return "image/webp";
        }
        return "application/octet-stream";
    }

    private static JsonArray vec(int x, int y, int z) {
        JsonArray a = new JsonArray();
        a.add(x);
        a.add(y);
        a.add(z);
        return a;
    }
}
