/*
 * Bundles a matched class_1299 value with the matched name, the match kind and a confidence.
 */
package com.lorririx.voicesummon.mob

import net.minecraft.class_1299

data class MobMatchResult(
    val entityType: class_1299<*>,
    val matchedName: String,
    val matchType: MatchType,
    val confidence: Float
)
