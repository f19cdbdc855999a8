/*
 * Sends a batch of client log entries to the server as one payload under the
 * voicesummon:client_log id. The codec writes the entry count and then four strings per entry. The
 * reader rebuilds each entry in that same fixed order.
 */
package com.lorririx.voicesummon.network

import net.minecraft.class_2540
import net.minecraft.class_2960
import net.minecraft.class_8710
import net.minecraft.class_9139

/**
 * C→S：把客户端的结构化日志条目发给服务端。
 */
class ClientLogPacket(val entries: List<LogEntry>) : class_8710 {

    data class LogEntry(
        val timestamp: String,
        val level: String,
        val loggerName: String,
        val message: String,
    )

    override fun method_56479(): class_8710.class_9154<out class_8710> = ID

    companion object {
        val ID: class_8710.class_9154<ClientLogPacket> =
            class_8710.class_9154(class_2960.method_60655("voicesummon", "client_log"))

        val CODEC: class_9139<class_2540, ClientLogPacket> =
            class_9139.method_56438(
                { packet, buf ->
                    buf.method_10804(packet.entries.size)
                    for (entry in packet.entries) {
                        // This field order must match the reader's constructor arguments below, so
                        // a new field has to be added on both sides.
                        buf.method_10814(entry.timestamp)
                        buf.method_10814(entry.level)
                        buf.method_10814(entry.loggerName)
                        buf.method_10814(entry.message)
                    }
                },
                { buf ->
                    val size = buf.method_10816()
                    // The initial capacity is capped at the remaining readable bytes. A count of
                    // 1,000,000 with 40 bytes left reserves only 40 slots, and a negative count
                    // gives 0, so repeat does nothing.
                    val entries = ArrayList<LogEntry>(size.coerceIn(0, buf.readableBytes()))
                    repeat(size) {
                        entries += LogEntry(
                            timestamp = buf.method_19772(),
                            level = buf.method_19772(),
                            loggerName = buf.method_19772(),
                            message = buf.method_19772(),
                        )
                    }
                    ClientLogPacket(entries)
                }
            )
    }
}
