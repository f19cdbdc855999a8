/*
 * Runs one summon check against three recognizer setups: each subclass passes a config fragment
 * and the credentials the speech service accepts, and its test calls speakTwoNames. That helper
 * starts the service with the phrases 苦力怕 and 蜘蛛 and boots a Game with schema 6, a 2 s match delay
 * and the fragment. It then has another player join and requires both names in one summon packet,
 * spawned as a creeper and a spider beside that player.
 */
package com.lorririx.voicesummon

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.SpeechService

/** Two spoken names end up as mobs beside the other player, through one speech service. */
abstract class SpeechRecognitionTest(private val config: String, private val credentials: Map<String, String>) {
    /**
     * Assigned by speakTwoNames, so a subclass must call it before reading the service, as the
     * streaming test does for its audio byte counts.
     */
    protected lateinit var service: SpeechService

    protected fun speakTwoNames(): Game {
        service = speechService("苦力怕", "蜘蛛", credentials = credentials)
        val game = Game("""{"schemaVersion": 6, "matchDelaySeconds": 2.0, $config}""")
        val from = game.act("join Bob 3 64 4")
        game.await("text \"Summon: 苦力怕、蜘蛛\"", from, 15000)
        game.await("[actionbar → Bob] Player summoned 苦力怕、蜘蛛 beside Bob", from)
        assertEquals(1, game.since(from).count { it.startsWith("[packet → server] voicesummon:summon") })
        val spawned = game.since(from).filter { it.startsWith("[spawn]") }.map { it.split(" ")[1] }.toSet()
        assertEquals(setOf("creeper", "spider"), spawned)
        return game
    }
}

class VolcengineStreamingTest : SpeechRecognitionTest("\"volcengineApiKey\": \"KEY\", \"recognitionMode\": \"streaming\"", mapOf("api-key" to "KEY")) {
    @Test
    fun `streaming recognition summons the spoken mobs, and pause or off stop the audio`() {
        val game = speakTwoNames()
        game.await("text \"● Listening\" at 10,10 colour FF55FF55")
        // Bytes received during one wait. The recording is 16000 two-byte samples a second, 32000
        // bytes, so more than 16000 in a 1 s wait means over half a second of audio arrived.
        fun audioOver(seconds: Double): Long {
            val before = service.audioBytes.get()
            game.act("wait $seconds")
            return service.audioBytes.get() - before
        }
        // The 0.5 s wait comes before measuring, so audio sent before the pause took hold is not
        // counted.
        game.act("press V", "wait 0.5")
        assertEquals(0, audioOver(1.0))
        game.act("press V")
        assertTrue(audioOver(1.0) > 16000)
        game.act("/voicesummon off", "wait 0.5")
        assertEquals(0, audioOver(1.0))
        game.act("/voicesummon on")
        assertTrue(audioOver(1.5) > 16000)
        // Paused past the watchdog's 30 s, the session is kept rather than restarted.
        game.act("press V", "wait 42")
        assertFalse(game.log().contains("triggered by no-response-watchdog"))
    }
}

class VolcengineFlashTest : SpeechRecognitionTest(
    "\"volcengineApiKey\": \"KEY\", \"recognitionMode\": \"flash\", \"enableNoiseReduction\": false", mapOf("api-key" to "KEY")
) {
    @Test
    fun `flash recognition, with noise reduction off, summons the spoken mobs`() {
        speakTwoNames()
    }
}

class AliyunTest : SpeechRecognitionTest(
    "\"provider\": \"ALIYUN\", \"aliyunAppKey\": \"APP\", \"aliyunAccessKeyId\": \"ID\", \"aliyunAccessKeySecret\": \"SECRET\"",
    mapOf("aliyun-app-key" to "APP", "aliyun-key-id" to "ID", "aliyun-key-secret" to "SECRET")
) {
    @Test
    fun `Aliyun recognition summons the spoken mobs`() {
        speakTwoNames()
    }
}
