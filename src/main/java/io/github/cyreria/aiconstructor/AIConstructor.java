package io.github.cyreria.aiconstructor;

import com.google.gson.JsonParser;

import io.github.cyreria.aiconstructor.ai.AIProvider;
import io.github.cyreria.aiconstructor.ai.AnthropicProvider;
import io.github.cyreria.aiconstructor.ai.GeminiProvider;
import io.github.cyreria.aiconstructor.ai.OllamaProvider;
import io.github.cyreria.aiconstructor.ai.OpenAICompatibleProvider;
import io.github.cyreria.aiconstructor.ai.PlanGenerator;
import io.github.cyreria.aiconstructor.ai.ProviderSettings;
import io.github.cyreria.aiconstructor.build.BuildManager;
import io.github.cyreria.aiconstructor.command.AIBuildCommand;
import io.github.cyreria.aiconstructor.util.Messages;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point and composition root: reads the config, assembles the AI provider
 * and orchestration layers, and owns their lifecycle across enable,
 * disable and reload.
 *
 * <p>The provider is selected by {@code provider.type} in config.yml:
 * {@code gemini} (default), {@code anthropic}, {@code openai} or
 * {@code ollama}, all implementing the {@link AIProvider} interface.
 */
public final class AIConstructor extends JavaPlugin {

    private Messages messages;
    private PlanGenerator generator;
    private BuildManager builds;
    private boolean providerConfigured;

    @Override
    public void onEnable() {
        // Write the default config.yml if it is missing.
        saveDefaultConfig();

        // The prompt is a separate file so it can be tuned without touching the
        // configuration; a missing file is copied over from the jar.
        if (!Files.exists(dataPath().resolve("system_prompt.txt"))) {
            saveResource("system_prompt.txt", false);
        }

        // The build manager is created and registered as a listener only once, here. reloadAll()
        // only calls builds.reload(), so a config reload never registers its listener a second
        // time.
        this.builds = new BuildManager(this);
        getServer().getPluginManager().registerEvents(builds, this);

        // This must run after builds is assigned, because reloadAll() calls builds.reload().
        reloadAll();

        // The command is wired only after reloadAll() has filled messages and generator, which its
        // executor reads through the getters.
        AIBuildCommand command = new AIBuildCommand(this);
        PluginCommand pc = getCommand("aibuild");
        // getCommand returns null when "aibuild" is not declared in plugin.yml. In that case the
        // plugin runs without the command.
        if (pc != null) {
            pc.setExecutor(command);
            pc.setTabCompleter(command);
        }
    }

    @Override
    public void onDisable() {
        // onDisable can run after an onEnable that failed partway, so either field may still be
        // null.
        if (builds != null) {
            builds.shutdown();
        }
        if (generator != null) {
            generator.provider().close();
        }
    }

    /** (Re)reads the configuration and prompt and rebuilds the AI and build layers. */
    public void reloadAll() {
        reloadConfig();
        FileConfiguration cfg = getConfig();

        this.messages = new Messages(this, cfg.getString("language", "en"));

        // An unreadable prompt file falls back to the one bundled in the jar.
        String systemPrompt;
        try {
            systemPrompt = Files.readString(dataPath().resolve("system_prompt.txt"),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            getLogger().warning("Could not read system_prompt.txt, using the bundled one: "
                    + e.getMessage());
            systemPrompt = readResource("system_prompt.txt");
        }

        // Close the previous provider before replacing it.
        if (generator != null) {
            generator.provider().close();
        }

        // Lower-casing with Locale.ROOT makes "Gemini" match "gemini" whatever the server locale
        // is.
        String type = cfg.getString("provider.type", "gemini").toLowerCase(Locale.ROOT);
        var settings = providerSettings(cfg);

        // "configured" means the setup cannot fail because of its API key:
        // keyless providers (ollama, local openai) need no key.
        providerConfigured = settings.hasKey()
                || type.equals("ollama")
                || (type.equals("openai") || type.equals("openai-compatible")) && isLocal(settings.baseUrl());

        AIProvider provider = switch (type) {
            // "claude" is an alias for "anthropic". Anything unrecognised falls to the gemini
            // default with a warning.
            case "anthropic", "claude" -> new AnthropicProvider(settings);
            case "openai", "openai-compatible" -> new OpenAICompatibleProvider(settings);
            case "ollama" -> new OllamaProvider(settings);
            default -> {
                if (!type.equals("gemini")) {
                    getLogger().warning("Unknown provider.type '" + type + "', using gemini.");
                }
                yield new GeminiProvider(settings);
            }
        };

        // The retry delay is configured in seconds and converted to milliseconds here; the default
        // 4 becomes 4000.
        this.generator = new PlanGenerator(
                provider,
                cfg.getStringList("provider.models"),
                cfg.getInt("provider.rounds", 3),
                cfg.getLong("provider.retry-delay-seconds", 4) * 1000L,
                systemPrompt,
                getLogger());

        // Build state is refreshed after the new generator exists.
        builds.reload();

        if (!providerConfigured) {
            getLogger().warning("No API key configured: set provider.api-key in "
                    + "config.yml and run /aibuild reload");
        }

        getLogger().info("Provider: " + provider.name()
                + " | models: " + generator.models());
    }

    private ProviderSettings providerSettings(FileConfiguration cfg) {
        Map<String, String> extraHeaders = new LinkedHashMap<>();
        ConfigurationSection headers =
                cfg.getConfigurationSection("provider.openai.extra-headers");
        if (headers != null) {
            for (String key : headers.getKeys(false)) {
                // Only direct children of extra-headers are read. A key with no string value maps
                // to "".
                extraHeaders.put(key, headers.getString(key, ""));
            }
        }
        // Clamps: a timeout below 30 seconds becomes 30 (10 becomes 30), and fewer than 1024
        // output tokens becomes 1024. The schema is re-read from the jar on every reload.
        return new ProviderSettings(
                resolveKey(cfg.getString("provider.api-key", "")),
                cfg.getString("provider.base-url", ""),
                Duration.ofSeconds(Math.max(30, cfg.getLong("provider.timeout-seconds", 180))),
                cfg.getDouble("provider.temperature", 0.6),
                Math.max(1024, cfg.getInt("provider.max-output-tokens", 16000)),
                JsonParser.parseString(readResource("plan-schema.json")).getAsJsonObject(),
                cfg.getString("provider.openai.response-format", "json_schema"),
                Map.copyOf(extraHeaders),
                cfg.getBoolean("provider.anthropic.refusal-fallback", true));
    }

    /** Resolves "env:NAME" from the environment; the placeholder value counts as no key. */
    private static String resolveKey(String value) {
        if (value == null) return "";
        // A null config value gives "". Otherwise the value is trimmed before the env: prefix and
        // the placeholder are checked.
        String v = value.trim();
        if (v.startsWith("env:")) {
            // "env:MY_KEY" reads the variable MY_KEY. An unset variable yields "", which counts as
            // no key.
            String env = System.getenv(v.substring(4));
            return env == null ? "" : env.trim();
        }
        return v.equals("PASTE_YOUR_KEY_HERE") ? "" : v;
    }

    /** Local OpenAI-compatible servers need no key. */
    private static boolean isLocal(String baseUrl) {
        return baseUrl != null && (baseUrl.contains("localhost")
                || baseUrl.contains("127.0.0.1") || baseUrl.contains("0.0.0.0"));
    }

    private String readResource(String name) {
        try (InputStream in = getResource(name)) {
            // getResource returns null when the name is not packaged in the jar.
            if (in == null) {
                throw new IllegalStateException("Resource " + name + " missing from the jar");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Reading our own jar resource should never fail.
            throw new IllegalStateException(e);
        }
    }

    public Path dataPath() {
        return getDataFolder().toPath();
    }

    public Messages messages() {
        return messages;
    }

    public PlanGenerator generator() {
        return generator;
    }

    public BuildManager builds() {
        return builds;
    }

    /** Whether the configured provider has what it needs (e.g. an API key). */
    public boolean isProviderConfigured() {
        return providerConfigured;
    }
}
