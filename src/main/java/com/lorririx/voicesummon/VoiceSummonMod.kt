/*
 * Sets up the mod when it loads: it reads the config, configures ModLogger, creates the
 * SummonManager, registers two client-to-server payloads with their receivers, and hooks player
 * join and disconnect. Summon requests go to summonManager along with the sending player and the
 * server, and client log packets are written through ModLogger. On join, only the joining player
 * gets four chat lines built from per-character gradient text, where interpolateColor gives each
 * character its RGB from its position in the text.
 */
package com.lorririx.voicesummon

import com.lorririx.voicesummon.config.ModConfig
import com.lorririx.voicesummon.network.ClientLogPacket
import com.lorririx.voicesummon.network.VoiceSummonPacket
import com.lorririx.voicesummon.summon.SummonManager
import com.lorririx.voicesummon.util.ModLogger

import java.net.URI

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_124
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

/**
 * VoiceSummon 模组主入口（通用端）
 */
object VoiceSummonMod : ModInitializer {

    const val MOD_ID = "voicesummon"
    private val logger = ModLogger.getLogger("VoiceSummon")

    /**
     * This is assigned only in onInitialize, and reading it earlier throws
     * UninitializedPropertyAccessException; the receivers and events that use it are registered
     * after the assignment.
     */
    lateinit var summonManager: SummonManager
        private set

    override fun onInitialize() {
        logger.info("VoiceSummon mod initializing... (modid={})", MOD_ID)

        // 加载配置
        val config = ModConfig.load()
        ModLogger.init(config.debugMode, config.logToFile)

        // 初始化召唤管理器
        summonManager = SummonManager()

        // 注册网络包（C2S）
        PayloadTypeRegistry.playC2S().register(
            VoiceSummonPacket.ID,
            VoiceSummonPacket.CODEC
        )
        PayloadTypeRegistry.playC2S().register(
            ClientLogPacket.ID,
            ClientLogPacket.CODEC
        )

        // 注册服务端收包处理
        ServerPlayNetworking.registerGlobalReceiver(VoiceSummonPacket.ID) { payload, context ->
            val player = context.player()
            val server = context.server()

            // The player and server are captured from the context, and the summon handling is
            // queued through server.execute so it runs as a server task.
            server.execute {
                logger.info(
                    "Received summon request from player={}, mobNames={}",
                    player.method_5477().string,
                    payload.mobNames
                )
                summonManager.handleSummonRequest(
                    server,
                    player,
                    payload.mobNames
                )
            }
        }

        // Client log entries go into the server's log under their own level and logger name.
        ServerPlayNetworking.registerGlobalReceiver(ClientLogPacket.ID) { payload, _ ->
            payload.entries.forEach { ModLogger.writeToFile(it.level, it.loggerName, it.message) }
        }

        // 注册玩家加入与断开连接事件
        ServerPlayConnectionEvents.JOIN.register { handler, _, server ->
            broadcastJoinNotice(server, handler.field_14140)
        }

        // The same manager instance that served the player's requests is told when that player
        // leaves.
        ServerPlayConnectionEvents.DISCONNECT.register { handler, _ ->
            summonManager.onPlayerDisconnect(handler.field_14140)
        }

        logger.info("VoiceSummon mod initialized successfully.")
    }

    private fun broadcastJoinNotice(server: MinecraftServer, joiningPlayer: class_3222) {
        // If the mod container cannot be found, the version shown falls back to "unknown".
        val version = FabricLoader.getInstance()
            .getModContainer(MOD_ID)
            .map { it.metadata.version.friendlyString }
            .orElse("unknown")

        val line1Text = "VoiceSummon已在Github以MIT License开源。"
        // For this text githubStart is 13 and githubEnd is 19, so exactly the six characters of
        // Github get the click event.
        val githubStart = line1Text.indexOf("Github")
        val githubEnd = githubStart + "Github".length
        val colors = intArrayOf(0xFF1493, 0xFF0000)
        val stops = floatArrayOf(0f, 1f)
        // 逐字染色并在 "Github" 区间添加可点击链接
        val line1 = class_2561.method_43473().apply {
            val total = line1Text.length
            for (i in 0 until total) {
                val ratio = if (total <= 1) 0f else i.toFloat() / (total - 1)
                val color = interpolateColor(colors, stops, ratio)
                val ch = line1Text[i].toString()
                var comp = class_2561.method_43470(ch).method_27694 { it.method_36139(color) }
                if (i in githubStart until githubEnd) {
                    // The click style is layered on top of the colored style, so the linked
                    // characters keep their gradient color.
                    comp = comp.method_27694 {
                        it.method_10958(class_2558.class_10608(URI.create("https://git.example/example-user/voicesummon-mod/")))
                    }
                }
                method_10852(comp)
            }
        }

        val line2 = class_2561.method_43473()
            .method_10852(literal("当前版本：", class_124.field_1068))
            .method_10852(literal(version, class_124.field_1068, bold = true))
            .method_10852(literal("（", class_124.field_1068))
            .method_10852(literal("公开版本", class_124.field_1061, bold = true))
            .method_10852(literal("）", class_124.field_1068))

        val line3 = gradientText("This mod was created by ExampleAuthor ", intArrayOf(0x8B00FF, 0xFF1493, 0x00BFFF, 0x00FF7F), floatArrayOf(0f, 0.33f, 0.66f, 1.0f))

        val line4 = class_2561.method_43473()
            .method_10852(literal(joiningPlayer.method_5477().string, class_124.field_1075, bold = true))
            .method_10852(literal(" ，你好！", class_124.field_1060))

        // The lines are sent in this order to the joining player only; no other player receives
        // them.
        joiningPlayer.method_7353(line1, false)
        joiningPlayer.method_7353(line2, false)
        joiningPlayer.method_7353(line3, false)
        joiningPlayer.method_7353(line4, false)
    }

    private fun gradientText(text: String, colors: IntArray, stops: FloatArray): class_2561 {
        val builder = class_2561.method_43473()
        val total = text.length
        for (i in 0 until total) {
            val ratio = if (total <= 1) 0f else i.toFloat() / (total - 1)
            val color = interpolateColor(colors, stops, ratio)
            builder.method_10852(
                class_2561.method_43470(text[i].toString()).method_27694 { it.method_36139(color) }
            )
        }
        return builder
    }

    /**
     * The colors and stops arrays must be the same length, with stops ascending; ratios outside
     * the first and last stop are clamped to the end colors.
     */
    private fun interpolateColor(colors: IntArray, stops: FloatArray, ratio: Float): Int {
        if (colors.size == 1) return colors[0]
        if (ratio <= stops[0]) return colors[0]
        if (ratio >= stops[stops.size - 1]) return colors[colors.size - 1]
        var idx = 0
        while (idx < stops.size - 1 && ratio > stops[idx + 1]) idx++
        val start = stops[idx]
        val end = stops[idx + 1]
        // Equal neighbouring stops give localT 0 instead of dividing by zero.
        val localT = if (end == start) 0f else (ratio - start) / (end - start)
        val c1 = colors[idx]
        val c2 = colors[idx + 1]
        // Each channel is mixed linearly and truncated; mixing 0xFF1493 into 0xFF0000 at 0.5 gives
        // r 255, g 10 and b 73, which is 0xFF0A49.
        val r = (((c1 shr 16) and 0xFF) + (((c2 shr 16) and 0xFF) - ((c1 shr 16) and 0xFF)) * localT).toInt()
        val g = (((c1 shr 8) and 0xFF) + (((c2 shr 8) and 0xFF) - ((c1 shr 8) and 0xFF)) * localT).toInt()
        val b = (((c1 and 0xFF) + ((c2 and 0xFF) - (c1 and 0xFF)) * localT)).toInt()
        return (r shl 16) or (g shl 8) or b
    }

    /**
     * Bold is set only when requested; otherwise only the color formatting is applied.
     */
    private fun literal(text: String, color: class_124, bold: Boolean = false): class_2561 {
        return class_2561.method_43470(text).method_27694 { style ->
            val s = style.method_10977(color)
            if (bold) s.method_10982(true) else s
        }
    }
}
