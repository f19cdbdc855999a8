/*
 * Sends summon packets directly and checks how the server handles them on one Game boot: whom the
 * mobs spawn beside, who is told, the one-second rate limit, unknown names and the range settings.
 * Each step keeps the settings saved by the one before.
 */
package com.lorririx.voicesummon

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SummonTest {

    private fun assertSpawnedNear(spawns: List<String>, x: Int, z: Int) = spawns.forEach {
        val (sx, sy, sz) = it.substringAfter(" at ").substringBefore(" persistent").split(" ").map(String::toInt)
        assertTrue(sy == 64 && sx in x - 4..x + 4 && sz in z - 4..z + 4 && it.endsWith("persistent=true"), it)
    }

    @Test
    fun `a summon request spawns the mobs beside the players in range, within the server's rules`() {
        val game = Game("""{"schemaVersion": 6, "summonRange": 20.0, "maxMobsPerSummon": 5}""")
        // Bob is 5 blocks from the speaker at 0,0 (3² + 4² = 25). Dave, about 4.2 away, is nearer
        // but a spectator, and the summon still lands beside Bob; Carl is far outside the 20-block
        // range.
        game.act("join Bob 3 64 4", "join Carl 100 64 100", "join Dave -3 64 -3 spectator")

        var from = game.act("send summon 僵尸 骷髅")
        game.await("[actionbar → Carl] Player summoned 僵尸、骷髅 beside Bob", from)
        game.await("[actionbar → Player] Player summoned 僵尸、骷髅 beside Bob", from)
        val spawns = game.since(from).filter { it.startsWith("[spawn]") }
        val zombies = spawns.count { it.startsWith("[spawn] zombie ") }
        // Each kind's count is only bounded, from 1 to the limit of 5, but both kinds must have
        // the same count; the text log reports the total, twice that count.
        assertTrue(zombies in 1..5 && spawns.count { it.startsWith("[spawn] skeleton ") } == zombies, spawns.toString())
        assertSpawnedNear(spawns, 3, 4)
        assertTrue(File("logs/voicesummon/text.txt").readText().contains("召唤成功：Player 召唤 僵尸、骷髅 x${zombies * 2}（目标：Bob）"))

        // A second request within a second is dropped.
        from = game.act("send summon 僵尸", "wait 0.3")
        assertTrue(game.since(from).none { it.startsWith("[spawn]") })

        from = game.act("wait 1", "send summon 史蒂夫")
        game.await("[chat → Player] Unknown mob: 史蒂夫", from)

        // Out of everyone's range: at the speaker, or refused.
        from = game.act("press I", "set gui.summon_range 2", "save", "wait 1", "send summon 僵尸")
        game.await("[actionbar → Bob] Player summoned 僵尸", from)
        // With range 2, Bob at 5 blocks is out of range, so the mobs stand around the speaker at
        // 0,0.
        assertSpawnedNear(game.since(from).filter { it.startsWith("[spawn]") }, 0, 0)
        from = game.act("press I", "set gui.summon_at_speaker false", "save", "wait 1", "send summon 僵尸")
        game.await("[chat → Player] No player in range to summon beside", from)

        // After a disconnect the rate limit is cleared.
        from = game.act("leave", "join Player 0 64 0", "send summon 僵尸")
        game.await("[chat → Player] No player in range to summon beside", from)
        assertEquals(0, game.since(from).count { it.startsWith("[spawn]") })
    }
}
