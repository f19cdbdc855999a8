package com.lorririx.voicesummon

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.fail
import standin.Launcher

/**
 * Boots the stand-in game with this mod through the launcher's own loading, from a clean config and log
 * folder (or the given config JSON), and records each line the game prints.
 */
class Game(configJson: String? = null) {
    val lines = CopyOnWriteArrayList<String>()
    private val launcher: Launcher

    init {
        File("config").deleteRecursively()
        File("logs").deleteRecursively()
        if (configJson != null) File("config").apply { mkdirs() }.resolve("voicesummon.json").writeText(configJson)
        val sink = object : OutputStream() {
            private val line = ByteArrayOutputStream()
            @Synchronized
            override fun write(b: Int) {
                if (b == '\n'.code) lines += line.toString(Charsets.UTF_8).also { line.reset() } else line.write(b)
            }
        }
        launcher = Launcher(PrintStream(sink, true, Charsets.UTF_8))
        launcher.start()
    }

    /** Plays the actions and returns the index of the first line they print. */
    fun act(vararg actions: String): Int {
        val from = lines.size
        actions.forEach { launcher.act(it) }
        return from
    }

    fun since(from: Int): List<String> = lines.subList(from, lines.size).toList()

    /** Waits for a line from [from] on that contains [text], and returns it. */
    fun await(text: String, from: Int = 0, timeoutMs: Long = 5000): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            since(from).firstOrNull { text in it }?.let { return it }
            Thread.sleep(20)
        }
        fail<Unit>("no line with '$text' in:\n" + since(from).joinToString("\n"))
        error("unreachable")
    }

    /** Today's mod log file. */
    fun log(): String = File("logs/voicesummon").listFiles { f -> f.name.startsWith("voicesummon-") }!!.single().readText()
}
