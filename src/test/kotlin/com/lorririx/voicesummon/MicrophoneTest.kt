package com.lorririx.voicesummon

import com.lorririx.voicesummon.audio.AudioCaptureManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MicrophoneTest {

    @Test
    fun `the stand-in microphone is listed, chosen, kept on reload, and an unknown name is refused`() {
        speechService(credentials = mapOf("api-key" to "KEY"))
        val game = Game("""{"schemaVersion": 6, "volcengineApiKey": "KEY"}""")
        var from = game.act("press I", "screen")
        game.await("gui.microphone \"Microphone\": 系统默认 [系统默认, Stand-in Microphone]", from)
        from = game.act("set gui.microphone Stand-in Microphone", "save")
        game.await("[screen] saved", from)
        fun chosen() = Regex("Audio capture started.*mixer: Stand-in Microphone").findAll(game.log()).count()
        val afterSave = chosen()
        // At least two capture starts on this device are logged by now; the count is kept so the
        // reload below can be shown to add exactly one.
        assertEquals(true, afterSave >= 2, game.log())
        game.act("/voicesummon reload")
        assertEquals(afterSave + 1, chosen())
        assertFalse(VoiceSummonClient.setMicrophone("No Such Microphone"))
        // A line that closes on its own, as when the microphone is unplugged, is opened again.
        val microphone = AudioCaptureManager.getMicrophoneByName("Stand-in Microphone")!!
        microphone.targetLines.single().close()
        Thread.sleep(300)
        assertEquals(1, microphone.targetLines.size)
        // Outside a world, choosing a microphone opens no line.
        game.act("leave")
        assertTrue(VoiceSummonClient.setMicrophone(""))
        assertEquals(0, microphone.targetLines.size)
    }
}
