/*
 * Registers three key bindings in one category and installs an end-of-tick handler that turns each
 * press into one action: VoiceSummonClient.togglePause, VoiceHudOverlay.toggleHud, or opening
 * ConfigScreen. Each key has its own previous-state flag, so its action fires only on the tick the
 * key changes from not pressed to pressed, not on every tick it is held. Until register runs, the
 * bindings stay null and no handler exists.
 */
package com.lorririx.voicesummon.keybind

import com.lorririx.voicesummon.VoiceSummonClient
import com.lorririx.voicesummon.gui.ConfigScreen
import com.lorririx.voicesummon.hud.VoiceHudOverlay
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_2960
import net.minecraft.class_304
import net.minecraft.class_310
import net.minecraft.class_3675

object VoiceKeyBinding {

    /**
     * Set by register; the tick handler skips this key while it is null.
     */
    private var toggleKey: class_304? = null
    /**
     * Holds the previous tick's state; the hud and settings flags below serve their own keys in
     * the same way.
     */
    private var wasPressed = false
    private var hudKey: class_304? = null
    private var hudWasPressed = false
    private var settingsKey: class_304? = null
    private var settingsWasPressed = false

    fun register() {
        val category = class_304.class_11900.method_74698(
            class_2960.method_60655("voicesummon", "keys")
        )

        // Default key: V
        toggleKey = KeyBindingHelper.registerKeyBinding(
            class_304(
                "key.voicesummon.toggle",
                class_3675.class_307.field_1668,
                86,
                category
            )
        )

        // Default key: H
        hudKey = KeyBindingHelper.registerKeyBinding(
            class_304(
                "key.voicesummon.hud",
                class_3675.class_307.field_1668,
                72,
                category
            )
        )

        // Default key: I
        settingsKey = KeyBindingHelper.registerKeyBinding(
            class_304(
                "key.voicesummon.settings",
                class_3675.class_307.field_1668,
                73,
                category
            )
        )

        // Each block copies the mutable field into a local so that the null check can smart-cast
        // it.
        ClientTickEvents.END_CLIENT_TICK.register { client ->
            val key = toggleKey
            if (key != null) {
                val isPressed = key.method_1434()
                // Holding the key for three ticks reads true three times against previous states
                // false, true, true, so togglePause runs only once.
                if (isPressed && !wasPressed) {
                    VoiceSummonClient.togglePause()
                }
                wasPressed = isPressed
            }

            val hud = hudKey
            if (hud != null) {
                val hudPressed = hud.method_1434()
                if (hudPressed && !hudWasPressed) {
                    VoiceHudOverlay.toggleHud()
                }
                hudWasPressed = hudPressed
            }

            val settings = settingsKey
            if (settings != null) {
                val settingsPressed = settings.method_1434()
                if (settingsPressed && !settingsWasPressed) {
                    openSettingsScreen(client)
                }
                settingsWasPressed = settingsPressed
            }
        }
    }

    private fun openSettingsScreen(client: class_310) {
        // An exception while building or showing the screen is logged instead of escaping the tick
        // handler.
        try {
            client.method_1507(ConfigScreen.create(client.field_1755))
        } catch (error: Exception) {
            VoiceSummonClient.logSettingsOpenError(error)
        }
    }
}
