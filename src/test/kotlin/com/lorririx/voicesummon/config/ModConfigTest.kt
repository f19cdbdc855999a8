/*
 * Checks ModConfig.load with no file and with a file one schema version behind. Each load returns
 * ModConfig() and writes the defaults. The older file, its maxMobsPerSummon of 3 included, is
 * replaced by exactly the text the first load wrote.
 */
package com.lorririx.voicesummon.config

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModConfigTest {

    @Test
    fun `a missing file or an older schema gives the defaults, written to the file`() {
        val file = File("config/voicesummon.json")
        File("config").deleteRecursively()
        assertEquals(ModConfig(), ModConfig.load())
        val defaults = file.readText()
        assertTrue("\"schemaVersion\": ${ModConfig.CURRENT_VERSION}" in defaults)

        file.writeText("""{"schemaVersion": ${ModConfig.CURRENT_VERSION - 1}, "maxMobsPerSummon": 3}""")
        assertEquals(ModConfig(), ModConfig.load())
        assertEquals(defaults, file.readText())
    }
}
