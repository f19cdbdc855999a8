/*
 * Draws a voice-recognition HUD on every frame through a Fabric HUD render callback that init
 * registers. Other code pushes state in through showStatus, showRecognitionText and showError,
 * which store text plus a wall-clock timestamp. The renderer compares those timestamps with the
 * current time to decide what is shown and how faded it is. The layout is either one stacked block
 * anchored to a corner or, for SPLIT, the status and volume bar at top right with messages at
 * bottom right. toggleHud flips a flag that the renderer checks before it draws anything.
 */
package com.lorririx.voicesummon.hud

import com.lorririx.voicesummon.VoiceSummonClient

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_9779

object VoiceHudOverlay {

    private val client: class_310 get() = class_310.method_1551()

    // --- Status text ---
    private var statusKey: String = "hud.status.listening"

    // --- Recognition text display ---
    @Volatile private var recognitionText: String = ""
    /**
     * Time of the last showRecognitionText call. The text counts as visible while now minus this
     * is under textDisplayDurationMs.
     */
    @Volatile private var recognitionTextTimer: Long = 0
    private val textDisplayDurationMs = 3_000L
    // --- Error message display ---
    @Volatile private var errorText: String = ""
    @Volatile private var errorTextTimer: Long = 0
    private val errorDisplayDurationMs = 5_000L

    // Gain applied to the raw microphone volume for the volume bar
    private const val VOLUME_GAIN = 2.5f
    /**
     * Read on every frame. Only toggleHud changes it, and it logs the new state.
     */
    @Volatile var isHudVisible: Boolean = true
        private set

    fun toggleHud() {
        isHudVisible = !isHudVisible
        VoiceSummonClient.logHudToggle(isHudVisible)
    }

    /**
     * Must be called for the overlay to draw at all.
     */
    fun init() {
        HudRenderCallback.EVENT.register(HudRenderCallback { drawContext, tickCounter -> onRenderHud(drawContext, tickCounter) })
    }

    fun showStatus(key: String) { statusKey = key }

    /**
     * Each call restarts the 3 s window, even when the text is the same.
     */
    fun showRecognitionText(text: String) {
        recognitionText = text
        recognitionTextTimer = System.currentTimeMillis()
    }

    fun showError(text: String) {
        errorText = text
        errorTextTimer = System.currentTimeMillis()
    }

    private fun onRenderHud(drawContext: class_332, tickCounter: class_9779) {
        // Nothing is drawn while client.field_1724 is null or the HUD is hidden.
        client.field_1724 ?: return
        if (!isHudVisible) return

        val now = System.currentTimeMillis()
        val sw = client.method_22683().method_4486()
        val sh = client.method_22683().method_4502()
        val tr: class_327 = client.field_1772

        val position = hudPosition()
        // A live recognition result overrides the stored status key with hud.status.recognizing,
        // and getStatusColor then turns the status gold.
        val hasRecent = recognitionText.isNotEmpty() && (now - recognitionTextTimer) < textDisplayDurationMs
        val effectiveStatusKey = if (hasRecent) "hud.status.recognizing" else statusKey
        val statusText = class_2561.method_43470("● ").method_10852(class_2561.method_43471(effectiveStatusKey))
        val statusW = tr.method_27525(statusText)
        val volW = 60
        // Expired messages count as width 0, so they don't widen the layout.
        val recogW = if (recognitionText.isNotEmpty() && now - recognitionTextTimer < textDisplayDurationMs)
            tr.method_27525(class_2561.method_43469("hud.summon", recognitionText)) else 0
        val errW = if (errorText.isNotEmpty() && now - errorTextTimer < errorDisplayDurationMs)
            tr.method_27525(class_2561.method_43470("\u00a7c" + errorText)) else 0

        if (position == "SPLIT") {
            // Status and volume bar → top right corner
            val topX = sw - maxOf(statusW, volW) - 10
            drawContext.method_51439(tr, statusText, topX, 10, getStatusColor(hasRecent, effectiveStatusKey), true)
            drawVolumeBar(drawContext, topX, 26)

            // Recognition and error text → bottom right corner
            val bottomW = maxOf(recogW, errW)
            val bottomX = sw - bottomW - 10
            // Messages stack upward from 10 px above the bottom edge. The error sits lowest at
            // sh-19, and a recognition line goes 12 px above it.
            var by = sh - 10
            if (errorText.isNotEmpty() && now - errorTextTimer < errorDisplayDurationMs) {
                val alpha = calculateFadeAlpha(now, errorTextTimer, errorDisplayDurationMs)
                drawTextWithAlpha(drawContext, "\u00a7c" + errorText, bottomX, by - 9, alpha)
                by -= 12
            }
            if (hasRecent) {
                val alpha = calculateFadeAlpha(now, recognitionTextTimer, textDisplayDurationMs)
                // The fade alpha goes into the top byte over white. For example, alpha 0.5 gives
                // 127, which makes 0x7FFFFFFF.
                val color = (((alpha.coerceIn(0f, 1f)*255).toInt()shl 24) or 0xFFFFFF)
                drawContext.method_51439(tr, class_2561.method_43469("hud.summon", recognitionText), bottomX, by - 9, color, true)
            }
            return
        }

        // Unified: all elements anchored to one corner
        val totalW = maxOf(statusW, volW, recogW, errW)
        // Row heights are 16 for the status, 12 for the bar and 12 for each live message. With
        // only recognition live, totalH is 40.
        val lines = listOf(16) +
            listOf(12) +
            (if (recognitionText.isNotEmpty() && now - recognitionTextTimer < textDisplayDurationMs) listOf(12) else emptyList()) +
            (if (errorText.isNotEmpty() && now - errorTextTimer < errorDisplayDurationMs) listOf(12) else emptyList())
        val totalH = lines.sum()

        // totalW and totalH let the right and bottom anchors keep the whole block on screen.
        val (anchorX, anchorY) = resolveAnchor(sw, sh, totalW, totalH, position)
        var y = anchorY

        drawContext.method_51439(tr, statusText, anchorX, y, getStatusColor(hasRecent, effectiveStatusKey), true)
        y += 16

        drawVolumeBar(drawContext, anchorX, y)
        y += 12

        if (recognitionText.isNotEmpty() && now - recognitionTextTimer < textDisplayDurationMs) {
            val alpha = calculateFadeAlpha(now, recognitionTextTimer, textDisplayDurationMs)
            val color = (((alpha.coerceIn(0f, 1f)*255).toInt()shl 24) or 0xFFFFFF)
            drawContext.method_51439(tr, class_2561.method_43469("hud.summon", recognitionText), anchorX, y, color, true)
            y += 12
        }

        if (errorText.isNotEmpty() && now - errorTextTimer < errorDisplayDurationMs) {
            val alpha = calculateFadeAlpha(now, errorTextTimer, errorDisplayDurationMs)
            drawTextWithAlpha(drawContext, "\u00a7c" + errorText, anchorX, y, alpha)
        }
    }

    private fun hudPosition(): String {
        // The config value is uppercased and checked against four known layouts. An unknown value,
        // or any exception while reading config, gives TOP_LEFT, so "split" works but "CENTER"
        // falls back.
        return try { VoiceSummonClient.config.hudPosition.uppercase().takeIf { it in setOf("TOP_LEFT", "TOP_RIGHT", "BOTTOM_RIGHT", "SPLIT") } } catch (_: Exception) { null } ?: "TOP_LEFT"
    }

    private fun resolveAnchor(sw: Int, sh: Int, blockW: Int, blockH: Int, pos: String): Pair<Int, Int> {
        val margin = 10
        // Anything other than TOP_RIGHT or BOTTOM_RIGHT anchors left, and only BOTTOM_RIGHT
        // anchors to the bottom. For example, sw 480 and blockW 100 give x 370.
        val x = if (pos == "TOP_RIGHT" || pos == "BOTTOM_RIGHT") sw - blockW - margin else margin
        val y = if (pos == "BOTTOM_RIGHT") sh - blockH - margin else margin
        return x to y
    }

    /**
     * The order of the checks settles overlaps. A live recognition wins first. Then no_api, or any
     * key containing "disabled", turns red before "paused" and "listening" are checked.
     */
    private fun getStatusColor(hasRecent: Boolean, key: String): Int = when {
        hasRecent -> 0xFFFFD700.toInt()
        key == "hud.status.no_api" || key.contains("disabled") -> 0xFFFF5555.toInt()
        key.contains("paused") -> 0xFFFFAA00.toInt()
        key.contains("listening") -> 0xFF55FF55.toInt()
        else -> 0xFFFFFFFF.toInt()
    }

    private fun drawVolumeBar(drawContext: class_332, x: Int, y: Int) {
        val raw = VoiceSummonClient.getCurrentVolume()
        // A raw volume of 0.2 becomes 0.5 and shows yellow at 30 px. Any raw value of 0.4 or more
        // fills the bar in red.
        val volume = (raw * VOLUME_GAIN).coerceIn(0f, 1f)
        val barW = 60
        val barH = 4
        // The translucent background is drawn first, so the coloured fill draws over it.
        drawContext.method_25294(x, y, x+barW, y+barH, 0x80000000.toInt())
        val color = when { volume < 0.3f -> 0xFF55FF55.toInt(); volume < 0.7f -> 0xFFFFFF55.toInt(); else -> 0xFFFF5555.toInt() }
        val w = (barW * volume).toInt().coerceIn(0, barW)
        if (w > 0) { drawContext.method_25294(x, y, x+w, y+barH, color) }
    }

    private fun drawTextWithAlpha(dc: class_332, text: String, x: Int, y: Int, alpha: Float) {
        // Packs alpha into the top byte over white RGB, the same way the recognition line does.
        val color = ((alpha.coerceIn(0f,1f)*255).toInt()shl 24) or 0xFFFFFF
        dc.method_51439(client.field_1772, class_2561.method_43470(text), x, y, color, true)
    }

    /**
     * Alpha stays at 1 for the first two thirds, then falls linearly to 0. With 3000 ms, fadeStart
     * is 2000, so an elapsed time of 2500 gives 0.5. Past the duration it is 0.
     */
    private fun calculateFadeAlpha(now: Long, startTime: Long, duration: Long): Float {
        val elapsed = now - startTime
        if (elapsed > duration) return 0f
        val fadeStart = (duration * 2) / 3
        return if (elapsed < fadeStart) 1f else 1f - ((elapsed - fadeStart).toFloat() / (duration - fadeStart))
    }
}
