/*
 * Builds the mod's settings screen with Cloth Config, falling back to an empty screen if building
 * throws. buildScreen reads VoiceSummonClient.config once and creates six tabs of entries, each
 * started from a value in that object, and each entry's save consumer writes straight back into
 * the same object. The saving runnable then writes the config with ModConfig.save, compares five
 * vendor fields against a snapshot taken when the screen was built, and passes the result to
 * VoiceSummonClient.onConfigSaved. It reads the fields back from config, so it sees edited values
 * only once the entries' consumers have written them.
 */
package com.lorririx.voicesummon.gui

import com.lorririx.voicesummon.VoiceSummonClient
import com.lorririx.voicesummon.audio.AudioCaptureManager
import com.lorririx.voicesummon.config.ModConfig
import com.lorririx.voicesummon.util.ModLogger
import me.shedaniel.clothconfig2.api.ConfigBuilder
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_437
import org.slf4j.Logger
import java.util.Optional

/**
 * Cloth Config 设置界面构建器。
 *
 * 字段→文本键对照：
 *   alwaysListening  → gui.always_listening[.tooltip]
 *   volcengineApiKey → gui.api_key[.tooltip]
 *   volcengineCluster→ gui.cluster[.tooltip]
 *   recognitionThreshold→ gui.recognition_threshold[.tooltip]
 *   matchDelaySeconds→ gui.match_delay[.tooltip]
 *   summonRange      → gui.summon_range[.tooltip]
 *   maxMobsPerSummon → gui.max_mobs[.tooltip]
 *   summonAtSpeakerIfNoTarget → gui.summon_at_speaker[.tooltip]
 *   （分类标题）     → gui.category.general / gui.category.recognition / gui.category.summon
 */
object ConfigScreen {

    /**
     * Used only to log a failed build and a completed save.
     */
    private val logger: Logger = ModLogger.getLogger("ConfigScreen")

    /**
     * Label shown in the microphone dropdown when microphoneName is blank; the save consumer maps
     * it back to an empty name.
     */
    private const val DEFAULT_MIC = "系统默认"

    /**
     * 构建并返回设置界面。
     * 构建失败时记录错误并返回空白占位屏幕。
     *
     * @param parent 父屏幕。
     */
    fun create(parent: class_437?): class_437 {
        // Any Exception raised while building, including from AudioCaptureManager.listMicrophones
        // or an entry builder, is caught here; Errors are not.
        return try {
            buildScreen(parent)
        } catch (e: Exception) {
            logger.error("Failed to build settings screen", e)
            // A local subclass gives a concrete class_437 titled with gui.title; it has no
            // entries, and the parent is not passed to it.
            class EmptyScreen : class_437(class_2561.method_43471("gui.title"))
            EmptyScreen()
        }
    }

    /**
     * Entries are added to whichever category variable they name, so a section heading comment
     * below does not decide a setting's tab.
     */
    private fun buildScreen(parent: class_437?): class_437 {
        val config = VoiceSummonClient.config
        // Captures the five vendor fields as they stand when the screen opens; at save the same
        // five fields are read again and passed to differsFrom, whose result becomes
        // vendorChanged.
        val vendorSnapshot = VendorState(config.provider, config.volcengineApiKey, config.aliyunAppKey,
            config.aliyunAccessKeyId, config.aliyunAccessKeySecret)

        val builder = ConfigBuilder.create()
            .setParentScreen(parent)
            .setTitle(class_2561.method_43471("gui.title"))
            .setSavingRunnable {
                // The config is written to storage before VoiceSummonClient is notified, and the
                // vendor comparison uses the values the entries have just written.
                ModConfig.save(config)
                val vendorChanged = vendorSnapshot.differsFrom(config.provider, config.volcengineApiKey,
                    config.aliyunAppKey, config.aliyunAccessKeyId, config.aliyunAccessKeySecret)
                VoiceSummonClient.onConfigSaved(vendorChanged)
                logger.info("Config saved via GUI")
            }

        // One entry builder is shared by every entry made through it; the credential entries are
        // constructed directly instead.
        val entryBuilder = builder.entryBuilder()

        // 分类按标签页顺序创建
        val general = builder.getOrCreateCategory(class_2561.method_43471("gui.category.general"))
        // The tabs follow this creation order even though entries are added to the categories in a
        // different order below.
        val recognition = builder.getOrCreateCategory(class_2561.method_43471("gui.category.recognition"))
        val summon = builder.getOrCreateCategory(class_2561.method_43471("gui.category.summon"))
        val volcengineApi = builder.getOrCreateCategory(class_2561.method_43471("gui.category.volcengine_api"))
        val aliyunApi = builder.getOrCreateCategory(class_2561.method_43471("gui.category.aliyun_api"))
        val hudClient = builder.getOrCreateCategory(class_2561.method_43471("gui.category.client_hud"))

        // ══════════ 常规分类 ══════════

        // 始终监听
        val alwaysListeningEntry = entryBuilder
            .startBooleanToggle(class_2561.method_43471("gui.always_listening"), config.alwaysListening)
            .setDefaultValue(config.alwaysListening)
            .setTooltip(class_2561.method_43471("gui.always_listening.tooltip"))
            .setSaveConsumer { config.alwaysListening = it }
            .build()
        // The toggle's default is the value read at open, so resetting returns to that value
        // rather than a fixed one; debug mode, cluster, boosting table, threshold, delay, range,
        // max mobs and summon-at-speaker work the same way, unlike noise reduction, strength, HUD
        // position, model and provider, which have fixed defaults.
        general.addEntry(alwaysListeningEntry)

        // 麦克风选择（下拉列表，自动扫描设备，支持查询）
        val micNames = listOf(DEFAULT_MIC) + AudioCaptureManager.listMicrophones().map { it.mixerInfo.name }
        // Devices are rescanned each time the screen is built, with the default label always
        // first; a blank stored name opens as that label, while choosing the label saves an empty
        // name and any other choice saves and applies that exact name, e.g. choosing a mixer named
        // "USB Mic" stores "USB Mic" and calls setMicrophone("USB Mic").
        val micEntry = entryBuilder
            .startDropdownMenu(class_2561.method_43471("gui.microphone"),
                config.microphoneName.ifBlank { DEFAULT_MIC })
            { it }
            .setSelections(micNames)
            .setSuggestionMode(true)
            .setDefaultValue(config.microphoneName.ifBlank { DEFAULT_MIC })
            .setTooltip(class_2561.method_43471("gui.microphone.tooltip"))
            .setSaveConsumer { name ->
                val resolved = if (name == DEFAULT_MIC) "" else name
                config.microphoneName = resolved
                VoiceSummonClient.setMicrophone(resolved)
            }
            .build()
        general.addEntry(micEntry)

        // 降噪开关
        val noiseReductionEntry = entryBuilder
            .startBooleanToggle(class_2561.method_43471("gui.enable_noise_reduction"), config.enableNoiseReduction)
            .setDefaultValue(true)
            .setTooltip(class_2561.method_43471("gui.enable_noise_reduction.tooltip"))
            .setSaveConsumer { config.enableNoiseReduction = it }
            .build()
        general.addEntry(noiseReductionEntry)

        // 降噪强度
        val strengthValues = intArrayOf(1, 2, 3)
        // The stored strength is clamped into 1..3 so the selector opens on one of its three
        // options, e.g. a stored 5 opens as 3 and a stored 0 as 1; each option is named by key
        // gui.noise_reduction_strength.N.
        val noiseReductionStrengthEntry = entryBuilder
            .startSelector(class_2561.method_43471("gui.noise_reduction_strength"),
                strengthValues.toTypedArray(), config.noiseReductionStrength.coerceIn(1, 3))
            .setDefaultValue(2)
            .setNameProvider { v -> class_2561.method_43471("gui.noise_reduction_strength.$v") }
            .setTooltip(class_2561.method_43471("gui.noise_reduction_strength.tooltip"))
            .setSaveConsumer { config.noiseReductionStrength = it }
            .build()
        general.addEntry(noiseReductionStrengthEntry)

        // 调试模式
        val debugEntry = entryBuilder
            .startBooleanToggle(class_2561.method_43471("gui.debug_mode"), config.debugMode)
            .setDefaultValue(config.debugMode)
            .setTooltip(class_2561.method_43471("gui.debug_mode.tooltip"))
            .setSaveConsumer { config.debugMode = it }
            .build()
        general.addEntry(debugEntry)

        // Unlike strength, hudPosition is passed unchecked; option names come from keys such as
        // gui.hud_position.SPLIT, and the entry goes into the client HUD tab.
        val hudOptions = arrayOf("TOP_LEFT", "TOP_RIGHT", "BOTTOM_RIGHT", "SPLIT")
        val hudEntry = entryBuilder
            .startSelector(class_2561.method_43471("gui.hud_position"), hudOptions, config.hudPosition)
            .setDefaultValue("TOP_LEFT")
            .setNameProvider { pos -> class_2561.method_43471("gui.hud_position.$pos") }
            .setTooltip(class_2561.method_43471("gui.hud_position.tooltip"))
            .setSaveConsumer { config.hudPosition = it }
            .build()
        hudClient.addEntry(hudEntry)

        // ══════════ 火山引擎 API 分类 ══════════

        // Volcengine API Key（密码框）
        val apiKeyEntry = MaskedStringListEntry(
            class_2561.method_43471("gui.api_key"),
            config.volcengineApiKey,
            class_2561.method_43471("text.cloth-config.reset_value"),
            { "" },
            { config.volcengineApiKey = it },
            { Optional.of(arrayOf<class_2561>(class_2561.method_43471("gui.api_key.tooltip"))) }
        )
        // Built directly from MaskedStringListEntry rather than the entry builder; the same
        // argument pattern, a field name, the current value, reset text, a supplier of an empty
        // string, a consumer writing one config field and an Optional tooltip array, repeats for
        // the three Aliyun credentials.
        volcengineApi.addEntry(apiKeyEntry)

        // 语音识别模型选择（当前值不在已知列表中时追加为选项）
        val modelIds = linkedMapOf(
            "volc.seedasr.sauc.duration" to "gui.model.seedasr_duration",
            "volc.seedasr.sauc.concurrent" to "gui.model.seedasr_concurrent"
        )
        // linkedMapOf keeps insertion order, so the duration model is listed first.
        val currentResId = config.volcengineResourceId
        // A stored id outside the known map is appended as an extra option, e.g. "custom.asr"
        // gives three choices, and the name provider below shows it as literal text via
        // method_43470 instead of a translation key.
        val allModels = if (modelIds.containsKey(currentResId)) modelIds.keys.toTypedArray()
                        else (modelIds.keys + currentResId).toTypedArray()
        val resourceIdEntry = entryBuilder
            .startSelector(class_2561.method_43471("gui.resource_id"),
                allModels, currentResId)
            .setDefaultValue("volc.seedasr.sauc.duration")
            .setNameProvider { resId ->
                val key = modelIds[resId]
                if (key != null) class_2561.method_43471(key) else class_2561.method_43470(resId)
            }
            .setTooltip(class_2561.method_43471("gui.resource_id.tooltip"))
            .setSaveConsumer { config.volcengineResourceId = it }
            .build()
        volcengineApi.addEntry(resourceIdEntry)

        // The restart tip is styled via method_27694 and added as a text-only entry directly after
        // the model selector.
        val modelTip = class_2561.method_43471("gui.model.restart_tip")
            .method_27694 { it.method_10977(class_124.field_1061).method_10982(true) }
        volcengineApi.addEntry(
            entryBuilder.startTextDescription(modelTip).build()
        )

        // Volcengine Cluster
        val clusterEntry = entryBuilder
            .startTextField(class_2561.method_43471("gui.cluster"), config.volcengineCluster)
            .setDefaultValue(config.volcengineCluster)
            .setTooltip(class_2561.method_43471("gui.cluster.tooltip"))
            .setSaveConsumer { config.volcengineCluster = it }
            .build()
        // Cluster and boosting table are free text with no validation here.
        volcengineApi.addEntry(clusterEntry)

        // Boosting Table ID（热词集）
        val boostingEntry = entryBuilder
            .startTextField(class_2561.method_43471("gui.boosting_table_id"), config.boostingTableId)
            .setDefaultValue(config.boostingTableId)
            .setTooltip(class_2561.method_43471("gui.boosting_table_id.tooltip"))
            .setSaveConsumer { config.boostingTableId = it }
            .build()
        volcengineApi.addEntry(boostingEntry)

        // ══════════ 阿里云 API 分类 ══════════

        val aliyunAppKeyEntry = MaskedStringListEntry(
            class_2561.method_43471("gui.aliyun_app_key"),
            config.aliyunAppKey,
            class_2561.method_43471("text.cloth-config.reset_value"),
            { "" },
            { config.aliyunAppKey = it },
            { Optional.of(arrayOf<class_2561>(class_2561.method_43471("gui.aliyun_app_key.tooltip"))) }
        )
        aliyunApi.addEntry(aliyunAppKeyEntry)

        val aliyunAkIdEntry = MaskedStringListEntry(
            class_2561.method_43471("gui.aliyun_access_key_id"),
            config.aliyunAccessKeyId,
            class_2561.method_43471("text.cloth-config.reset_value"),
            { "" },
            { config.aliyunAccessKeyId = it },
            { Optional.of(arrayOf<class_2561>(class_2561.method_43471("gui.aliyun_access_key_id.tooltip"))) }
        )
        aliyunApi.addEntry(aliyunAkIdEntry)

        val aliyunAkSecretEntry = MaskedStringListEntry(
            class_2561.method_43471("gui.aliyun_access_key_secret"),
            config.aliyunAccessKeySecret,
            class_2561.method_43471("text.cloth-config.reset_value"),
            { "" },
            { config.aliyunAccessKeySecret = it },
            { Optional.of(arrayOf<class_2561>(class_2561.method_43471("gui.aliyun_access_key_secret.tooltip"))) }
        )
        aliyunApi.addEntry(aliyunAkSecretEntry)

        // ══════════ 语音识别分类（供应商、识别阈值、匹配延迟）══════════

        // STT 供应商选择
        val providerEntry = entryBuilder
            .startSelector(class_2561.method_43471("gui.provider"),
                arrayOf("BYTEDANCE", "ALIYUN"), config.provider)
            .setDefaultValue("BYTEDANCE")
            .setNameProvider { key ->
                when (key) {
                    "ALIYUN" -> class_2561.method_43471("gui.provider.aliyun")
                    else -> class_2561.method_43471("gui.provider.bytedance")
                }
            }
            .setTooltip(class_2561.method_43471("gui.provider.tooltip"))
            .setSaveConsumer { config.provider = it }
            .build()
        // Any key other than ALIYUN, including an unexpected stored provider, is named with the
        // bytedance label; provider is one of the five fields compared against the snapshot on
        // save.
        recognition.addEntry(providerEntry)

        // 识别阈值（0-1）
        val thresholdEntry = entryBuilder
            .startFloatField(class_2561.method_43471("gui.recognition_threshold"),
                config.recognitionThreshold)
            .setDefaultValue(config.recognitionThreshold)
            .setMin(0f)
            .setMax(1f)
            .setTooltip(class_2561.method_43471("gui.recognition_threshold.tooltip"))
            .setSaveConsumer { config.recognitionThreshold = it }
            .build()
        // The field is limited to 0..1.
        recognition.addEntry(thresholdEntry)

        // 匹配延迟（0-10 秒，保存时取整到 0.1 秒）
        val matchDelayEntry = entryBuilder
            .startFloatField(class_2561.method_43471("gui.match_delay"),
                config.matchDelaySeconds.toFloat())
            .setDefaultValue(config.matchDelaySeconds.toFloat())
            .setMin(0f)
            .setMax(10f)
            .setTooltip(class_2561.method_43471("gui.match_delay.tooltip"))
            .setSaveConsumer { config.matchDelaySeconds = Math.round(it * 10) / 10.0 }
            .build()
        // Saving rounds to one decimal: 2.347 becomes Math.round(23.47) = 23, then 23 / 10.0 =
        // 2.3; the 0..10 limits apply to the entered value.
        recognition.addEntry(matchDelayEntry)

        // ══════════ 召唤参数分类 ══════════

        // 召唤范围
        val summonRangeEntry = entryBuilder
            .startLongField(class_2561.method_43471("gui.summon_range"),
                config.summonRange.toLong())
            .setDefaultValue(config.summonRange.toLong())
            .setMin(0L)
            .setTooltip(class_2561.method_43471("gui.summon_range.tooltip"))
            .setSaveConsumer { config.summonRange = it.toDouble() }
            .build()
        // The range is stored as a Double but edited as a Long, so a stored 12.7 opens as 12 and
        // saving writes 12.0 back; only a lower bound of 0 is set.
        summon.addEntry(summonRangeEntry)

        // 最大生物数量
        val maxMobsEntry = entryBuilder
            .startIntField(class_2561.method_43471("gui.max_mobs"),
                config.maxMobsPerSummon)
            .setDefaultValue(config.maxMobsPerSummon)
            .setMin(1)
            .setMax(50)
            .setTooltip(class_2561.method_43471("gui.max_mobs.tooltip"))
            .setSaveConsumer { config.maxMobsPerSummon = it }
            .build()
        // Limited to 1..50 per summon.
        summon.addEntry(maxMobsEntry)

        // 无目标生成在说话者身边
        val summonAtSpeakerEntry = entryBuilder
            .startBooleanToggle(class_2561.method_43471("gui.summon_at_speaker"),
                config.summonAtSpeakerIfNoTarget)
            .setDefaultValue(config.summonAtSpeakerIfNoTarget)
            .setTooltip(class_2561.method_43471("gui.summon_at_speaker.tooltip"))
            .setSaveConsumer { config.summonAtSpeakerIfNoTarget = it }
            .build()
        summon.addEntry(summonAtSpeakerEntry)

        // Exceptions thrown here propagate to create, which swaps in the empty screen.
        return builder.build()
    }
}
