package com.lorririx.voicesummon.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.lorririx.voicesummon.util.ModLogger
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.slf4j.Logger

/**
 * Config data class for VoiceSummon mod.
 * Stored in config/voicesummon.json
 */
data class ModConfig(
    // Config schema version. Files with an older version are reset to defaults.
    @SerializedName("schemaVersion") var schemaVersion: Int = CURRENT_VERSION,

    // Speech recognition provider
    @SerializedName("provider") var provider: String = "BYTEDANCE",

    // ByteDance / Volcengine API configuration
    @SerializedName("volcengineApiKey") var volcengineApiKey: String = "",

    // Aliyun API configuration
    @SerializedName("aliyunAppKey") var aliyunAppKey: String = "",
    @SerializedName("aliyunAccessKeyId") var aliyunAccessKeyId: String = "",
    @SerializedName("aliyunAccessKeySecret") var aliyunAccessKeySecret: String = "",

    // Volcengine resource and cluster settings
    @SerializedName("volcengineResourceId") var volcengineResourceId: String = "",
    @SerializedName("volcengineCluster") var volcengineCluster: String = "",

    // Recognition mode
    @SerializedName("recognitionMode") var recognitionMode: String = "streaming",

    // Recognition threshold
    @SerializedName("recognitionThreshold") var recognitionThreshold: Float = 0.6f,

    // Match delay (seconds) after speech recognition.
    @SerializedName("matchDelaySeconds") var matchDelaySeconds: Double = 1.0,

    // Bytedance ASR boosting table ID (optional).
    @SerializedName("boostingTableId") var boostingTableId: String = "",

    // Summon range: maximum distance from player for target mob search (blocks).
    // Default: unlimited.
    @SerializedName("summonRange") var summonRange: Double = Double.POSITIVE_INFINITY,

    // Maximum number of mobs per summon command
    @SerializedName("maxMobsPerSummon") var maxMobsPerSummon: Int = 5,

    // Summon at speaker's position when the target mob is not found or beyond range.
    @SerializedName("summonAtSpeakerIfNoTarget") var summonAtSpeakerIfNoTarget: Boolean = true,

    // Listen continuously for keyword.
    @SerializedName("alwaysListening") var alwaysListening: Boolean = true,

    // Microphone device name (optional).
    @SerializedName("microphoneName") var microphoneName: String = "",

    // Enable noise reduction for microphone input.
    @SerializedName("enableNoiseReduction") var enableNoiseReduction: Boolean = true,

    // Noise reduction strength
    @SerializedName("noiseReductionStrength") var noiseReductionStrength: Int = 2,

    // Pause keybinding
    @Suppress("MemberVisibilityCanBePrivate")
    @SerializedName("pauseKeyBinding") val pauseKeyBinding: String = "key.voicesummon.toggle",

    // Enable debug logging
    @SerializedName("debugMode") var debugMode: Boolean = false,

    // Write logs to file
    @SerializedName("logToFile") var logToFile: Boolean = true,

    // HUD position on screen
    @SerializedName("hudPosition") var hudPosition: String = "TOP_LEFT",
) {
    companion object {
        /** Current config schema version. */
        const val CURRENT_VERSION = 6

        private val logger: Logger = ModLogger.getLogger("ModConfig")
        /**
         * Special float values must be enabled because summonRange defaults to positive infinity,
         * and Gson refuses to write Infinity otherwise.
         */
        private val gson: Gson = GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create()
        /**
         * This relative path resolves against the process working directory.
         */
        private val configDir: Path = Paths.get("config")
        private val configFile: Path = configDir.resolve("voicesummon.json")

        /** Load config from disk or create default.
         *
         * - If no file exists → first launch → create default file.
         * - If file exists but schemaVersion is older than current → reset to defaults.
         * - Otherwise → normal load.
         */
        fun load(): ModConfig {
            return try {
                if (!Files.exists(configDir)) {
                    Files.createDirectories(configDir)
                }

                if (!Files.exists(configFile)) {
                    logger.info("Config file not found, creating default config at {}", configFile)
                    // If this save fails, the error is only logged and defaults are still
                    // returned.
                    save(ModConfig())
                    return ModConfig()
                }

                // Read raw JSON to check schema version before full deserialization
                val content = Files.readString(configFile)
                // A top-level value that is not an object throws here and ends in the defaults
                // branch.
                val userTree = JsonParser.parseString(content).asJsonObject
                // A missing or non-primitive schemaVersion counts as version 0, so it forces a
                // reset. A non-numeric string throws and falls through to the catch.
                val fileVersion = userTree.get("schemaVersion")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0

                // Files with a newer version than CURRENT_VERSION still load normally.
                if (fileVersion < CURRENT_VERSION) {
                    logger.info("Config schema version {} < current {}, resetting to defaults (first launch of new version)", fileVersion, CURRENT_VERSION)
                    save(ModConfig())
                    return ModConfig()
                }

                // Normal load: full Gson deserialization with defaults for missing fields
                val config = gson.fromJson(content, ModConfig::class.java)
                logger.info("Config loaded from {}", configFile)
                if (config.debugMode) {
                    // Credentials are masked in debug output
                    logger.info("Config content: {}", gson.toJson(config.copy(volcengineApiKey = "***", aliyunAccessKeySecret = "***")))
                }
                config
            } catch (e: Exception) {
                logger.error("Failed to load config, using defaults", e)
                ModConfig()
            }
        }

        /** Save config to disk */
        fun save(config: ModConfig) {
            try {
                if (!Files.exists(configDir)) {
                    Files.createDirectories(configDir)
                }
                val json = gson.toJson(config)
                // The default open options create the file or truncate an existing one.
                Files.writeString(configFile, json)
                logger.info("Config saved to {}", configFile)
            } catch (e: Exception) {
                // Failures are swallowed, so callers cannot tell whether the file was written.
                logger.error("Failed to save config", e)
            }
        }
    }
}
