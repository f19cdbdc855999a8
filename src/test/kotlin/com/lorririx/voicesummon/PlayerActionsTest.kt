/*
 * Plays one player's session as eight ordered steps on a single Game boot: PER_CLASS keeps one
 * test instance, so the game field boots once, and OrderAnnotation runs the methods by their
 * numbers. Each step starts from what the earlier steps left, such as the detection toggles, the
 * saved key, the HUD position and having left the world, so a method run alone or out of order
 * starts from another state. Steps take the index that act returns and search only lines printed
 * from there, so earlier output cannot satisfy a later check.
 */
package com.lorririx.voicesummon

import com.lorririx.voicesummon.audio.AudioCaptureManager
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder

/** A player's actions in the stand-in game, played in order on one boot. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class PlayerActionsTest {

    private val game = Game()

    @Test @Order(1)
    fun `a joining player gets the four notice lines with the build's version and a Github link`() {
        // Reads from the very first line rather than from an act index, so these are the notice
        // lines printed when the player joined at boot; take(4) ignores any later chat.
        val notice = game.lines.filter { it.startsWith("[chat → Player]") }.take(4)
        assertEquals(
            listOf(
                "[chat → Player] VoiceSummon已在[Github](https://git.example/example-user/voicesummon-mod/)以MIT License开源。",
                "[chat → Player] 当前版本：1.0.0（公开版本）",
                "[chat → Player] This mod was created by ExampleAuthor ",
                "[chat → Player] Player ，你好！"
            ),
            notice
        )
    }

    @Test @Order(2)
    fun `commands answer and change the detection state`() {
        // Eight commands in one act, each answered by one chat line, so the chat lines since the
        // start index pair one to one with the expected list below.
        val from = game.act("/voicesummon", "/voicesummon off", "/voicesummon status", "/voicesummon on",
            "/voicesummon status", "/voicesummon reload", "/voicesummon nonsense", "/voicesummon settings")
        val chat = game.since(from).filter { it.startsWith("[chat") }
        assertEquals(
            listOf(
                "[chat → Player] Usage: /voicesummon <on|off|status|reload|settings>",
                "[chat → Player] Voice detection disabled",
                "[chat → Player] Voice detection: disabled, running",
                "[chat → Player] Voice detection enabled",
                "[chat → Player] Voice detection: enabled, running",
                "[chat → Player] Config reloaded",
                "[chat → Player] Unknown or incomplete command: /voicesummon nonsense",
                "[chat → Player] Settings opened"
            ),
            chat
        )
        game.await("[screen] VoiceSummon Settings", from)
        // It stays open once the chat screen has closed.
        game.await("[screen] VoiceSummon Settings", game.act("screen"))
        game.act("close")
    }

    @Test @Order(3)
    fun `keys pause the listening, hide the HUD and open the settings`() {
        var from = game.act("press V")
        game.await("text \"● Paused\" at 10,10 colour FFFFAA00", from)
        // Pausing with V leaves detection enabled and changes only the second part of the status
        // to paused, whereas /voicesummon off in the previous test changed the first part and left
        // it running.
        assertTrue(game.act("/voicesummon status").let { game.await("Voice detection:", it) }.endsWith("enabled, paused"))
        from = game.act("press V")
        game.await("text \"● Listening\" at 10,10 colour FF55FF55", from)
        from = game.act("press H")
        game.await("[hud] nothing drawn", from)
        from = game.act("press H")
        game.await("● Listening", from)
        from = game.act("press I")
        game.await("[screen] VoiceSummon Settings", from)
        game.act("close")
    }

    @Test @Order(4)
    fun `the HUD is drawn where each position anchors it`() {
        // Saving restarts recognition with no credentials: "● No speech API credentials" is 27 characters, 162 px,
        // so the block is 162 wide and 28 high on the 427 x 240 screen.
        val expected = mapOf(
            "TOP_RIGHT" to listOf("at 255,10 colour FFFF5555", "bar 255,26 to 315,30"),
            "BOTTOM_RIGHT" to listOf("at 255,202 colour FFFF5555", "bar 255,218 to 315,222"),
            "SPLIT" to listOf("at 255,10 colour FFFF5555", "bar 255,26 to 315,30"),
            "TOP_LEFT" to listOf("at 10,10 colour FFFF5555", "bar 10,26 to 70,30"),
        )
        // mapOf keeps this order, so TOP_LEFT is applied last and the HUD ends where it began. For
        // a right anchor x = 427 − 162 − 10 = 255, and for a bottom anchor y = 240 − 28 − 10 =
        // 202. The bar starts 16 below the text and spans 60, so a block at 255,10 has its bar
        // from 255,26 to 315,30. SPLIT draws as TOP_RIGHT does.
        for ((position, drawn) in expected) {
            val from = game.act("press I", "set gui.hud_position $position", "save")
            game.await(drawn[1], from)
            game.await("text \"● No speech API credentials\" " + drawn[0], from)
        }
    }

    @Test @Order(5)
    fun `the settings screen shows every entry, masks credentials, refuses out-of-range values and saves`() {
        game.act("press I", "set gui.api_key key-123")
        var from = game.act("screen")
        // Entries print as lines indented by four spaces whose first word is the translation key,
        // so this keeps the keys in screen order.
        val shown = game.since(from).filter { it.startsWith("    ") }.map { it.trim().substringBefore(" ") }
        assertEquals(
            listOf("gui.always_listening", "gui.microphone", "gui.enable_noise_reduction", "gui.noise_reduction_strength",
                "gui.debug_mode", "gui.provider", "gui.recognition_threshold", "gui.match_delay", "gui.summon_range",
                "gui.max_mobs", "gui.summon_at_speaker", "gui.api_key", "gui.resource_id", "gui.model.restart_tip",
                "gui.cluster", "gui.boosting_table_id", "gui.aliyun_app_key", "gui.aliyun_access_key_id",
                "gui.aliyun_access_key_secret", "gui.hud_position"),
            shown
        )
        game.await("gui.api_key \"Volcengine API key\": *******", from)
        from = game.act("set gui.max_mobs 99", "save")
        game.await("[screen] save refused: Max mobs per summon: above 50", from)
        // A refused save writes nothing, so the key typed in the same session is not yet in the
        // file.
        assertTrue(!File("config/voicesummon.json").readText().contains("key-123"))
        from = game.act("set gui.max_mobs 3", "set gui.enable_noise_reduction false", "save")
        game.await("[screen] saved", from)
        game.await("[chat → Player] [修改成功] 厂商：ByteDance｜新API Key", from)
        // With a key set, saving restarts recognition, which now gets as far as connecting.
        Thread.sleep(300)
        assertTrue(game.log().contains("Connecting to Volcengine ASR WebSocket"))
        // The file uses the config field names rather than the gui keys, and the match includes
        // the space after each colon.
        val saved = File("config/voicesummon.json").readText()
        assertTrue(saved.contains("\"volcengineApiKey\": \"key-123\"") && saved.contains("\"maxMobsPerSummon\": 3"), saved)
        assertTrue(saved.contains("\"enableNoiseReduction\": false"), saved)
    }

    @Test @Order(6)
    fun `a client log packet lands in the server's log`() {
        game.act("send client_log hello from the client")
        // A fixed wait rather than await, because the check reads the log file, not the printed
        // lines that await polls.
        Thread.sleep(300)
        assertTrue(game.log().contains("[INFO] [Launcher] hello from the client"))
    }

    @Test @Order(7)
    fun `leaving the world stops recognition`() {
        val from = game.act("leave")
        game.await("[hud] nothing drawn", from)
        // substringAfter keeps only log written after the previous test's marker, so a stop logged
        // earlier in the session does not count.
        assertTrue(game.log().substringAfter("hello from the client").contains("Voice recognition stopped."))
    }

    @Test @Order(8)
    fun `settings saved outside a world, then a join, hold one microphone line, and with detection off a join holds none`() {
        fun openLines() = AudioCaptureManager.getMicrophoneByName("Stand-in Microphone")!!.targetLines.size
        // The previous test left the world, so this save runs outside one, and the join afterwards
        // must bring the count to exactly one line.
        game.act("press I", "save", "join Player 0 64 0")
        assertEquals(1, openLines())
        // With detection switched off before leaving, the next join opens no line.
        game.act("/voicesummon off", "leave", "join Player 0 64 0")
        assertEquals(0, openLines())
    }
}
