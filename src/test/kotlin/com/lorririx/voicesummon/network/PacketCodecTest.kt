/*
 * Round-trips both packet types through their CODEC on a fresh class_2540 buffer. The decoded
 * fields must equal the encoded ones, and zero readable bytes afterwards shows that decode
 * consumed exactly what encode wrote.
 */
package com.lorririx.voicesummon.network

import net.minecraft.class_2540
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PacketCodecTest {

    @Test
    fun `a summon packet decodes to what was encoded`() {
        val buf = class_2540()
        VoiceSummonPacket.CODEC.encode(buf, VoiceSummonPacket(listOf("僵尸", "骷髅"), "ALIAS", 0.85f))
        val decoded = VoiceSummonPacket.CODEC.decode(buf)
        assertEquals(listOf("僵尸", "骷髅"), decoded.mobNames)
        assertEquals("ALIAS", decoded.matchType)
        assertEquals(0.85f, decoded.confidence)
        assertEquals(0, buf.readableBytes())
    }

    @Test
    fun `a client log packet decodes to what was encoded`() {
        val entries = listOf(
            ClientLogPacket.LogEntry("2026-01-01 10:00:00", "INFO", "VoiceSummon-Client", "识别：僵尸"),
            ClientLogPacket.LogEntry("2026-01-01 10:00:01", "WARN", "AudioCapture", "")
        )
        val buf = class_2540()
        ClientLogPacket.CODEC.encode(buf, ClientLogPacket(entries))
        assertEquals(entries, ClientLogPacket.CODEC.decode(buf).entries)
        assertEquals(0, buf.readableBytes())
    }
}
