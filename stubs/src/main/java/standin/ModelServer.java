/*
 * Answers HTTP calls on the loopback address in place of the Gemini, Anthropic, OpenAI-compatible
 * and Ollama APIs, with a fixed word-rule planner standing in for a language model. handle takes
 * the model from the Gemini path or the body's "model" field and checks the x-api-key or
 * x-goog-api-key header on the Anthropic and Gemini routes. request joins the text of every user
 * message and keeps the last image seen. plan turns that text into build-plan JSON, and a per-API
 * method wraps it, with ids shared for the OpenAI and Anthropic id suffixes. GETs get a generated
 * picture.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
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

    private void handle(HttpExchange ex) throws IOException {
        try {
            // A proxied GET carries an absolute URI; getPath() is the same either way.
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET")) {
                image(ex, path);
                return;
            }
            JsonObject body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String model = path.startsWith(GEMINI_PREFIX) && path.endsWith(GEMINI_SUFFIX)
                    ? path.substring(GEMINI_PREFIX.length(), path.length() - GEMINI_SUFFIX.length())
                    : string(body, "model");
            JsonObject answer = switch (path) {
                // Unlike the OpenAI API, this route checks no Authorization key; any listed model
                // gets a plan.
                case "/v1/chat/completions" -> MODELS.contains(model)
                        ? openAi(model, plan(request(body.getAsJsonArray("messages"))))
                        : error(404, "The model `" + model + "` does not exist");
                case "/api/chat" -> MODELS.contains(model)
                        ? ollama(model, plan(request(body.getAsJsonArray("messages"))))
                        : ollamaError("model '" + model + "' not found");
                case "/v1/messages" -> !KEY.equals(ex.getRequestHeaders().getFirst("x-api-key"))
                        ? anthropicError(401, "authentication_error", "invalid x-api-key")
                        : MODELS.contains(model)
                        ? anthropic(model, plan(request(body.getAsJsonArray("messages"))))
                        : anthropicError(404, "not_found_error", "model: " + model);
                default -> !path.startsWith(GEMINI_PREFIX) ? error(404, "no route for " + path)
                        : !KEY.equals(ex.getRequestHeaders().getFirst("x-goog-api-key"))
                        ? error(401, "API key not valid")
                        : MODELS.contains(model)
                        ? gemini(plan(request(body.getAsJsonArray("contents"))))
                        : error(404, "models/" + model + " is not found");
            };
            int status = answer.has("status") ? answer.remove("status").getAsInt() : 200;
            send(ex, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // A request the stand-in cannot read: answer 500 and go on.
            send(ex, 500, "application/json", error(500, String.valueOf(e)).toString()
                    .getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /**
     * The user's text and image, in any of the four formats: Gemini's contents with text and
     * inlineData parts, OpenAI's content string or text and image_url parts, Anthropic's content
     * string or text and image blocks, Ollama's content string with base64 images beside it.
     */
    private static Request request(JsonArray messages) {
        StringBuilder text = new StringBuilder();
        String mime = null;
        byte[] image = null;
        for (JsonElement m : messages) {
            JsonObject message = m.getAsJsonObject();
            if (!"user".equals(string(message, "role"))) continue;
            JsonElement content = message.has("parts") ? message.get("parts") : message.get("content");
            if (content.isJsonPrimitive()) {
                text.append(content.getAsString());
            } else {
                for (JsonElement p : content.getAsJsonArray()) {
                    JsonObject part = p.getAsJsonObject();
                    if (part.has("text")) text.append(string(part, "text"));
                    JsonObject inline = part.has("inlineData") ? part.getAsJsonObject("inlineData")
                            : part.getAsJsonObject("source");
                    if (inline != null) {
                        mime = inline.has("mimeType") ? string(inline, "mimeType") : string(inline, "media_type");
                        image = Base64.getDecoder().decode(string(inline, "data"));
                    }
                    if (part.has("image_url")) {
                        // data:<mime>;base64,<data>
                        String url = string(part.getAsJsonObject("image_url"), "url");
                        mime = url.substring("data:".length(), url.indexOf(';'));
                        image = Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1));
                    }
                }
            }
            if (message.has("images")) {
                image = Base64.getDecoder().decode(message.getAsJsonArray("images").get(0).getAsString());
                try {
                    mime = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return new Request(text.toString(), mime, image);
    }

    // --- answers in each API's format -------------------------------------------------------

    private static JsonObject gemini(String plan) {
        return json("{candidates:[{content:{role:'model',parts:[{text:" + quote(plan)
                + "}]},finishReason:'STOP'}]}");
    }

    private JsonObject openAi(String model, String plan) {
        return json("{id:'chatcmpl-" + ids.incrementAndGet() + "',object:'chat.completion',model:"
                + quote(model) + ",choices:[{index:0,message:{role:'assistant',content:" + quote(plan)
                + "},finish_reason:'stop'}]}");
    }

    private static JsonObject ollama(String model, String plan) {
        return json("{model:" + quote(model) + ",message:{role:'assistant',content:" + quote(plan)
                + "},done:true,done_reason:'stop'}");
    }

    /** A Message as the Anthropic SDK reads it. */
    private JsonObject anthropic(String model, String plan) {
        // Token counts are estimated from the plan's length rather than counted: a 100-character
        // plan gives 100/4+1 = 26 for both input and output.
        return json("{id:'msg_" + ids.incrementAndGet() + "',type:'message',role:'assistant',model:"
                + quote(model) + ",content:[{type:'text',text:" + quote(plan) + ",citations:null}],"
                + "stop_reason:'end_turn',stop_sequence:null,usage:{input_tokens:"
                + (plan.length() / 4 + 1) + ",output_tokens:" + (plan.length() / 4 + 1) + "}}");
    }

    /** Gemini's and OpenAI's error shape; "status" is taken out again as the HTTP status. */
    private static JsonObject error(int status, String message) {
        return json("{status:" + status + ",error:{code:" + status + ",message:" + quote(message) + "}}");
    }

    private static JsonObject ollamaError(String message) {
        return json("{status:404,error:" + quote(message) + "}");
    }

    private static JsonObject anthropicError(int status, String type, String message) {
        return json("{status:" + status + ",type:'error',error:{type:'" + type + "',message:"
                + quote(message) + "}}");
    }

    private static JsonObject json(String lenient) {
        return JsonParser.parseString(lenient).getAsJsonObject();
    }

    private static String quote(String text) {
        return new JsonPrimitive(text).toString();
    }

    // --- image links ------------------------------------------------------------------------

    /** A small generated picture for .png / .jpg / .jpeg links; a web page for anything else. */
    private static void image(HttpExchange ex, String path) throws IOException {
        String p = path.toLowerCase(Locale.ROOT);
        String format = p.endsWith(".png") ? "png"
                : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "jpeg" : null;
        if (format == null) {
            send(ex, 200, "text/html", "<html>not an image</html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Every .png, .jpg or .jpeg link gets the same 16x16 gradient, red rising with x and green
        // with y, whatever the real file would hold.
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
            // The size is the first number clamped to 1..64, or 5 when there is none: "300" gives
            // 64, "0" gives 1, and more than three digits give 64 without parsing, so
            // Integer.parseInt cannot overflow.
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
            // For n = 4, as in "a 4 tower": half 2, radius 2, centre (2,0,2), height 8, and the
            // first extra block goes at (2,8,2).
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
        // Blocks after the first become single blocks stacked upward from top, one y apart, in the
        // order the prompt named them; the LinkedHashSet has already dropped duplicates.
        for (String extra : blocks) {
            if (extra.equals(block)) continue;
            JsonObject on = new JsonObject();
            on.addProperty("shape", "block");
            on.addProperty("block", extra);
            on.add("from", vec(top[0], y++, top[2]));
            parts.add(on);
        }

        JsonObject plan = new JsonObject();
        // With an image, the name only reports its type and size; the picture itself never changes
        // the plan.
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

    private static String string(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive()
                ? o.get(key).getAsString() : null;
    }

    private static JsonArray vec(int x, int y, int z) {
        JsonArray a = new JsonArray();
        a.add(x);
        a.add(y);
        a.add(z);
        return a;
    }
}
