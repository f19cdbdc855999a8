/*
 * Registers a client-side "voicesummon" command tree whose subcommands on, off, status, reload and
 * settings forward to VoiceSummonClient or open the config screen, each replying through the
 * command source. register() only subscribes to the Fabric client command event, and the tree is
 * built inside that callback when the event fires. The toggle and pause state live in
 * VoiceSummonClient; this object keeps just a logger. Typing the bare command with no subcommand
 * replies with the usage message.
 */
package com.lorririx.voicesummon.command

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.lorririx.voicesummon.VoiceSummonClient
import com.lorririx.voicesummon.gui.ConfigScreen
import com.lorririx.voicesummon.util.ModLogger
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_7157

/**
 * 语音指令
 * 用于控制语音检测的开关
 */
object VoiceCommand {

    /**
     * Used by the on, off and reload branches; status and settings write no log lines.
     */
    private val logger = ModLogger.getLogger("VoiceCommand")

    /**
     * Only adds a listener, so the command tree is built each time the event fires and hands over
     * a dispatcher.
     */
    fun register() {
        ClientCommandRegistrationCallback.EVENT.register { dispatcher, registryAccess ->
            registerCommand(dispatcher, registryAccess)
        }
    }

    /**
     * registryAccess is required by the callback signature but unused, since no argument here
     * needs registry data.
     */
    private fun registerCommand(
        dispatcher: CommandDispatcher<FabricClientCommandSource>,
        registryAccess: class_7157
    ) {
        // Each then() adds a sibling under the root literal, so "/voicesummon on" runs only the on
        // branch, while the root's own executes handles the case of no subcommand.
        dispatcher.register(
            LiteralArgumentBuilder.literal<FabricClientCommandSource>("voicesummon")
                .then(
                    LiteralArgumentBuilder.literal<FabricClientCommandSource>("on")
                        .executes { context ->
                            VoiceSummonClient.setVoiceDetectionEnabled(true)
                            // The reply goes to the local player through the client command
                            // source, with the key "command.enabled" as its text.
                            context.source.sendFeedback(
                                class_2561.method_43471("command.enabled")
                            )
                            logger.info("Voice detection enabled via command")
                            // Returning 1 reports success to Brigadier; every branch returns 1
                            // whatever the setter did.
                            1
                        }
                )
                .then(
                    LiteralArgumentBuilder.literal<FabricClientCommandSource>("off")
                        .executes { context ->
                            VoiceSummonClient.setVoiceDetectionEnabled(false)
                            context.source.sendFeedback(
                                class_2561.method_43471("command.disabled")
                            )
                            logger.info("Voice detection disabled via command")
                            1
                        }
                )
                .then(
                    LiteralArgumentBuilder.literal<FabricClientCommandSource>("status")
                        .executes { context ->
                            val enabled = VoiceSummonClient.isVoiceDetectionEnabled()
                            // Enabled and paused are read separately, so all four combinations can
                            // be shown.
                            val paused = VoiceSummonClient.isPaused()
                            val enabledText = if (enabled)
                                class_2561.method_43471("command.status.enabled")
                            else
                                class_2561.method_43471("command.status.disabled")
                            // For example, enabled true and paused false pass
                            // "command.status.enabled" and "command.status.running" as the two
                            // arguments of "command.status".
                            val pausedText = if (paused)
                                class_2561.method_43471("command.status.paused")
                            else
                                class_2561.method_43471("command.status.running")
                            context.source.sendFeedback(
                                class_2561.method_43469("command.status", enabledText, pausedText)
                            )
                            1
                        }
                )
                .then(
                    LiteralArgumentBuilder.literal<FabricClientCommandSource>("reload")
                        .executes { context ->
                            VoiceSummonClient.reloadConfig()
                            // Feedback follows reloadConfig, so if that call throws, no reply is
                            // sent and nothing is logged.
                            context.source.sendFeedback(
                                class_2561.method_43471("command.reloaded")
                            )
                            logger.info("Config reloaded via command")
                            1
                        }
                )
                .then(
                    LiteralArgumentBuilder.literal<FabricClientCommandSource>("settings")
                        .executes { context ->
                            val client = class_310.method_1551()
                            // The chat screen closes itself once the command returns, so the
                            // settings screen opens on the client's next task, after it.
                            client.method_18858 { client.method_1507(ConfigScreen.create(client.field_1755)) }
                            // This reply is sent at once, before the queued task actually opens
                            // the screen.
                            context.source.sendFeedback(
                                class_2561.method_43471("command.settings_opened")
                            )
                            1
                        }
                )
                .executes { context ->
                    context.source.sendFeedback(
                        class_2561.method_43471("command.usage")
                    )
                    // Reached only when no subcommand literal matches.
                    1
                }
        )
    }
}
