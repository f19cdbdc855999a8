/*
 * Asks the server to summon the named mobs, with the recognition match type and confidence, as the
 * voicesummon:summon payload. The codec writes the name count, each name, the match type and then
 * the confidence.
 */
package com.lorririx.voicesummon.network

import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9139

/**
 * C→S：通知服务端召唤指定 mob。
 */
class VoiceSummonPacket(
    val mobNames: List<String>,
    val matchType: String,
    val confidence: Float,
) : class_8710 {

    override fun method_56479(): class_8710.class_9154<out class_8710> = ID

    companion object {
        val ID: class_8710.class_9154<VoiceSummonPacket> =
            class_8710.class_9154(class_2960.method_60655("voicesummon", "summon"))

        val CODEC: class_9139<class_2540, VoiceSummonPacket> =
            class_9139.method_56438(
                { packet, buf ->
                    buf.method_10804(packet.mobNames.size)
                    packet.mobNames.forEach { buf.method_10814(it) }
                    buf.method_10814(packet.matchType)
                    buf.method_52941(packet.confidence)
                },
                { buf ->
                    val size = buf.method_10816()
                    // Capping at readable bytes keeps a large or negative count from reserving a
                    // huge list.
                    val names = ArrayList<String>(size.coerceIn(0, buf.readableBytes()))
                    repeat(size) { names.add(buf.method_19772()) }
                    // Kotlin evaluates arguments left to right, so the match type string is read
                    // before the float, in the same order they were written.
                    VoiceSummonPacket(names, buf.method_19772(), buf.readFloat())
                }
            )
    }
}
