package com.lorririx.voicesummon

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import org.junit.jupiter.api.Assertions.fail
import standin.Launcher
import standin.SpeechService
import standin.StandinMicrophone

/**
 * Starts the speech stand-in on free loopback ports with these phrases and credentials, points the recognizers at
 * it, and gives the stand-in microphone a recording of two short stretches of "speech" (tone bursts) to play.
 */
fun speechService(vararg phrases: String, credentials: Map<String, String>): SpeechService {
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("voicesummon.volcengine.stream.url", "ws://127.0.0.1:${port + 1}/api/v3/sauc/bigmodel")
    System.setProperty("voicesummon.volcengine.flash.url", "http://127.0.0.1:$port/api/v3/auc/bigmodel/recognize/flash")
    System.setProperty("voicesummon.aliyun.token.url", "http://127.0.0.1:$port/")
    System.setProperty("voicesummon.aliyun.gateway.url", "ws://127.0.0.1:${port + 1}/ws/v1")
    val pcm = ByteArrayOutputStream()
    for ((seconds, voiced) in listOf(0.6 to false, 0.5 to true, 0.5 to false, 0.5 to true, 0.6 to false)) {
        repeat((seconds * 16000).toInt()) { i ->
            val sample = if (voiced) (6000 * sin(2 * PI * 300 * i / 16000)).toInt() else 0
            pcm.write(sample and 0xFF)
            pcm.write(sample shr 8 and 0xFF)
        }
    }
    val wav = File("speech.wav")
    AudioSystem.write(AudioInputStream(pcm.toByteArray().inputStream(), StandinMicrophone.FORMAT, pcm.size() / 2L), AudioFileFormat.Type.WAVE, wav)
    System.setProperty("standin.microphone", wav.absolutePath)
    return SpeechService(port, phrases.toList(), credentials).also { it.start() }
}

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

    fun since(from: Int): List<String> = lines.toList().drop(from)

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
