package com.lorririx.voicesummon

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** What the client checks before and after recognition. */
class RecognitionChecksTest {

    @Test
    fun `no credentials, low confidence, no mob and a wrong Aliyun secret each summon nothing`() {
        val service = speechService("今天天气很好", "苦力怕@0.4", credentials = mapOf(
            "api-key" to "KEY", "aliyun-app-key" to "APP", "aliyun-key-id" to "ID", "aliyun-key-secret" to "SECRET"))
        val game = Game()
        game.await("text \"● No speech API credentials\" at 10,10 colour FFFF5555")
        game.act("wait 0.5")
        assertEquals(0, service.audioBytes.get())

        // With a key the recording is heard: the first phrase names no mob, the second is under the threshold.
        var from = game.act("press I", "set gui.api_key KEY", "set gui.match_delay 0.2", "save", "wait 4")
        assertTrue(service.audioBytes.get() > 64000)
        assertTrue(game.log().contains("Recognition result: text='今天天气很好', confidence=0.95"))
        assertFalse(game.log().contains("text='今天天气很好苦力怕'"))
        assertTrue(game.since(from).none { it.startsWith("[packet") || it.contains("Summon:") })

        // A wrong secret: the token is refused, five reconnects are tried 3 s apart, then it gives up.
        from = game.act("press I", "set gui.provider ALIYUN", "set gui.aliyun_app_key APP", "set gui.aliyun_access_key_id ID",
            "set gui.aliyun_access_key_secret WRONG", "save")
        game.await("[chat → Player] [修改成功] 厂商：Aliyun｜AppKey", from)
        val end = System.currentTimeMillis() + 25000
        while (!game.log().contains("阿里云最大重连次数（5）已用尽，放弃重连") && System.currentTimeMillis() < end) Thread.sleep(200)
        val log = game.log()
        assertTrue(log.contains("阿里云 Token 获取失败，无法连接语音服务"), log)
        (1..5).forEach { assertTrue(log.contains("阿里云将在 3000ms 后重连（第 $it/5 次）"), log) }
        assertTrue(log.contains("阿里云最大重连次数（5）已用尽，放弃重连"), log)
    }
}
