/*
 * Handles one player's request to spawn named mobs. handleSummonRequest runs these steps in order:
 * a per-player rate limit, a config lookup that reloads when the file's modification time changes,
 * checks of the names against MobMapping.DEFAULT_MOB_MAP, choice of targets through
 * getTargetPlayers, and spawning at ground positions found by findSafeSpawnPosition. Results go to
 * the log, to ModLogger.writeSummonSuccess and to every online player. The rate-limit map, the
 * cached config and one random source are shared across calls. onPlayerDisconnect drops a player's
 * rate-limit entry.
 */
package com.lorririx.voicesummon.summon

import com.lorririx.voicesummon.config.ModConfig
import com.lorririx.voicesummon.mob.MobMapping
import com.lorririx.voicesummon.util.ModLogger
import net.minecraft.class_1308
import net.minecraft.class_2338
import net.minecraft.class_2561
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_3730
import net.minecraft.class_5819
import net.minecraft.server.MinecraftServer
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt

/**
 * 召唤管理器
 * 负责生成生物的核心逻辑
 * 支持多种召唤位置策略
 * 支持速率限制
 */
class SummonManager {
    private val logger = ModLogger.getLogger("SummonManager")
    /**
     * One random source is shared by the mob count and every position offset.
     */
    private val random = class_5819.method_43047()

    private val rateLimitMs: Long = 1000
    /**
     * Keyed by the speaker's method_5845 string and holds the last accepted request time in
     * milliseconds. ConcurrentHashMap lets calls from several threads update it without external
     * locking.
     */
    private val lastSummonTime = ConcurrentHashMap<String, Long>()

    // Cached config, reloaded when the config file's modification time changes
    private var cachedConfig: ModConfig = ModConfig.load()
    /**
     * The mtime is read when the config is first loaded, so the first getConfig call reuses that
     * load unless the file changed in between.
     */
    private var cachedConfigMtime: Long = fileMtime()

    /**
     * 获取配置（当配置文件修改时自动重新加载）
     */
    private fun getConfig(): ModConfig {
        val mtime = fileMtime()
        // Any difference triggers a reload, including a jump to 0 when the file is deleted.
        if (mtime != cachedConfigMtime) {
            cachedConfig = ModConfig.load()
            cachedConfigMtime = mtime
        }
        return cachedConfig
    }

    private fun fileMtime(): Long {
        return try {
            val f = Paths.get("config", "voicesummon.json").toFile()
            // A missing file or any exception gives 0. Nothing reloads until the file reappears
            // with a different time.
            if (f.exists()) f.lastModified() else 0L
        } catch (_: Exception) { 0L }
    }
    
    /**
     * 处理召唤请求
     * 支持多生物同时召唤
     */
    fun handleSummonRequest(server: MinecraftServer, speaker: class_3222, mobNames: List<String>) {
        if (mobNames.isEmpty()) return

        // 速率限制检查
        val now = System.currentTimeMillis()
        val uuid = speaker.method_5845()
        val last = lastSummonTime.getOrDefault(uuid, 0L)
        // Example: a request 400 ms after the last accepted one is rejected, and the stored time
        // stays unchanged.
        if (now - last < rateLimitMs) {
            logger.warn("Summon request rate limited for player {}", speaker.method_5477().string)
            return
        }
        // The time is stored before the names are checked. Requests that later fail on unknown
        // names or no target still use up the 1000 ms window.
        lastSummonTime.put(uuid, now)

        val config = getConfig()
        val summonRange = config.summonRange
        val summonAtSpeaker = config.summonAtSpeakerIfNoTarget
        // The count is drawn once per request and used for every mob and target. For example,
        // maxMobsPerSummon 3 gives a bound of 3 and 1 to 3 mobs. A value of 0 or less is raised to
        // 1, so exactly one mob is spawned.
        val maxMobs = 1 + random.method_43048(config.maxMobsPerSummon.coerceAtLeast(1))

        // 先校验所有生物名，过滤有效项
        val validEntries = mobNames.mapNotNull { name ->
            MobMapping.DEFAULT_MOB_MAP[name]?.let { name to it } ?: run {
                logger.warn("Unknown mob name: {}", name)
                speaker.method_7353(
                    class_2561.method_43469("summon.unknown_mob", name),
                    false
                )
                null
            }
        }
        if (validEntries.isEmpty()) return

        // 确定目标玩家列表和召唤位置
        val targetPlayers = getTargetPlayers(server, speaker, summonRange)
        // 如果无目标玩家，决定是否在说话者位置召唤
        val spawnTargets: List<Pair<class_3218, class_2338>> = when {
            // Each target player is one spawn site, taken from that player's world and block
            // position.
            targetPlayers.isNotEmpty() -> targetPlayers.map { t -> Pair(t.method_51469(), t.method_24515()) }
            summonAtSpeaker -> {
                logger.info("No target player found, summoning at speaker's location")
                listOf(Pair(speaker.method_51469(), speaker.method_24515()))
            }
            else -> {
                speaker.method_7353(
                    class_2561.method_43471("summon.no_target"),
                    false
                )
                // Returns without spawning, but the rate-limit time is already recorded.
                return
            }
        }

        try {
            var totalSpawned = 0
            val spawnedPerMob = mutableMapOf<String, Int>()

            for ((world, summonPos) in spawnTargets) {
                for ((mobName, entityType) in validEntries) {
                    // This position is used for the first mob and in the log line, even though
                    // later mobs land elsewhere.
                    val safePos = findSafeSpawnPosition(world, summonPos)
                    var spawnedCount = 0

                    for (i in 0 until maxMobs) {
                        val pos = if (i > 0) {
                            val offsetX = random.method_43048(5) - 2
                            val offsetZ = random.method_43048(5) - 2
                            // The offset of -2 to 2 is applied to the original position, and
                            // findSafeSpawnPosition adds its own -2 to 2. An extra mob can end up
                            // as far as 4 blocks from the target on each axis.
                            findSafeSpawnPosition(world, summonPos.method_10069(offsetX, 0, offsetZ))
                        } else {
                            safePos
                        }

                        val entity = entityType.method_5888(
                            world,
                            null,
                            pos,
                            class_3730.field_16462,
                            false,
                            false
                        )

                        // A null result is skipped without an error, so spawnedCount can stay
                        // below maxMobs.
                        if (entity != null) {
                            (entity as? class_1308)?.method_5971()
                            world.method_8649(entity)
                            spawnedCount++
                        }
                    }

                    totalSpawned += spawnedCount
                    // Every valid mob gets a key, even when zero spawned. mobsDisplay can
                    // therefore list a mob that did not appear.
                    spawnedPerMob[mobName] = (spawnedPerMob[mobName] ?: 0) + spawnedCount
                    if (spawnedCount > 0) {
                        logger.info(
                            "Summoned {} ({}) at {} (speaker: {})",
                            mobName, spawnedCount, safePos, speaker.method_5477().string
                        )
                    }
                }
            }

            if (totalSpawned > 0) {
                val targetNames = targetPlayers.joinToString("、") { it.method_5477().string }
                val mobsDisplay = spawnedPerMob.keys.joinToString("、")
                ModLogger.writeSummonSuccess(
                    speaker.method_5477().string,
                    mobsDisplay,
                    totalSpawned,
                    if (targetPlayers.isNotEmpty()) targetNames else "自己"
                )

                val actionBarMsg = if (targetPlayers.isNotEmpty()) {
                    class_2561.method_43469(
                        "summon.actionbar_with_target",
                        speaker.method_5477().string,
                        mobsDisplay,
                        targetNames
                    )
                } else {
                    class_2561.method_43469(
                        "summon.actionbar_no_target",
                        speaker.method_5477().string,
                        mobsDisplay
                    )
                }
                // The message goes to every online player, not only the speaker and targets.
                server.method_3760().method_14571().forEach { player ->
                    player.method_7353(actionBarMsg, true)
                }
            } else {
                val mobsDisplay = validEntries.joinToString("、") { it.first }
                logger.error("Failed to create any entity: {}", mobsDisplay)
                speaker.method_7353(
                    class_2561.method_43469("summon.create_failed", mobsDisplay),
                    false
                )
            }
        } catch (e: Exception) {
            logger.error("Error summoning mob: {}", e.message, e)
            speaker.method_7353(
                class_2561.method_43469("summon.failed", e.message ?: ""),
                false
            )
        }
    }

    /**
     * 玩家断开连接时清理 RateLimit 数据
     */
    fun onPlayerDisconnect(player: class_3222) {
        lastSummonTime.remove(player.method_5845())
    }

    /**
     * 获取召唤目标玩家
     * 在配置的距离范围内选择目标
     *
     * @param server MC服务器
     * @param speaker 说话者玩家
     * @param range 搜索距离
     * @return 目标玩家列表
     */
    private fun getTargetPlayers(server: MinecraftServer, speaker: class_3222, range: Double): List<class_3222> {
        val speakerPos = speaker.method_24515()
        val candidates = mutableListOf<class_3222>()

        server.method_3760().method_14571().forEach { player ->
            if (player == speaker || player.method_7325()) return@forEach
            // An infinite range skips both the world check and the distance check. In that case
            // every other player on the server qualifies, in any world.
            if (!range.isInfinite()) {
                // Distance is measured from the speaker's block position using raw coordinates, for
                // players in the speaker's world. For example, dx 3, dy 0 and dz 4 give 5.
                if (player.method_51469() != speaker.method_51469()) return@forEach
                val dx = player.method_23317() - speakerPos.method_10263()
                val dy = player.method_23318() - speakerPos.method_10264()
                val dz = player.method_23321() - speakerPos.method_10260()
                val distance = sqrt(dx * dx + dy * dy + dz * dz)
                if (distance > range) return@forEach
            }
            candidates.add(player)
        }

        return candidates
    }

    /**
     * 寻找安全的生成位置
     */
    private fun findSafeSpawnPosition(world: class_3218, pos: class_2338): class_2338 {
        // Tries up to 11 random columns within 2 blocks of pos on X and Z, keeping the same
        // starting height.
        for (i in 0 until 11) {
            val offsetX = random.method_43048(5) - 2
            val offsetZ = random.method_43048(5) - 2
            val checkPos = pos.method_10069(offsetX, 0, offsetZ)

            // 找到地面
            var y = checkPos.method_10264()
            // Scans downward while the block below passes method_26215. The scan stops at the
            // world's minimum height from method_31607. Example: from y 70 with the first
            // non-passing block at y 63, y ends at 64.
            while (y > world.method_31607() &&
                world.method_8320(class_2338(checkPos.method_10263(), y - 1, checkPos.method_10260())).method_26215()) {
                y--
            }

            // The final block must also pass method_26215 and lie below method_31605. A start
            // inside a non-passing block fails this check and moves on to the next column.
            if (y < world.method_31605() &&
                world.method_8320(class_2338(checkPos.method_10263(), y, checkPos.method_10260())).method_26215()) {
                return class_2338(checkPos.method_10263(), y, checkPos.method_10260())
            }
        }

        // When all 11 tries fail, the unchanged input position is returned.
        return pos
    }
}
