/*
 * Checks MobMatcher on single texts with matchAll, and on a previous text's tail plus new text
 * with matchAllWithContext, comparing each hit's name and match type. It covers exact names and
 * aliases, names split across two texts, names held back because a longer name may follow, and the
 * fuzzy fallback.
 */
package com.lorririx.voicesummon.mob

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MobMatcherTest {

    /**
     * JUnit makes a new instance per test method by default, so each test starts from a fresh
     * matcher.
     */
    private val matcher = MobMatcher()

    private fun names(results: List<MobMatchResult>) = results.map { it.matchedName to it.matchType }

    @Test
    fun `exact names and aliases match, several in text order, each mob once`() {
        assertEquals(listOf("苦力怕" to MatchType.EXACT), names(matcher.matchAll("召唤苦力怕！")))
        assertEquals(listOf("末影人" to MatchType.ALIAS), names(matcher.matchAll("小黑")))
        assertEquals(
            listOf("骷髅" to MatchType.EXACT, "苦力怕" to MatchType.EXACT, "僵尸" to MatchType.EXACT),
            names(matcher.matchAll("骷髅和苦力怕还有僵尸来了"))
        )
        assertEquals(listOf("僵尸" to MatchType.EXACT), names(matcher.matchAll("僵尸，僵尸")))
        // The text holds 末影人 exactly and also its alias 小黑, yet only the exact hit comes back, and
        // only once.
        assertEquals(listOf("末影人" to MatchType.EXACT), names(matcher.matchAll("末影人小黑")))
    }

    @Test
    fun `a name split across two results is joined by the context prefix`() {
        assertEquals(emptyList<Any>(), matcher.matchAll("苦力"))
        assertEquals(listOf("苦力怕" to MatchType.EXACT), names(matcher.matchAllWithContext("苦力", "怕")))
        // Hits that end inside the prefix were reported before and are not repeated.
        assertEquals(listOf("苦力怕" to MatchType.EXACT), names(matcher.matchAllWithContext("僵尸和", "苦力怕")))
    }

    @Test
    fun `a name that may go on is deferred until the next text`() {
        // 骷髅 begins the longer name 骷髅马, so a text ending in it is held back: deferral is true and
        // matchAll gives nothing.
        assertTrue(matcher.isTrailingPrefixDeferral("召唤骷髅"))
        assertEquals(emptyList<Any>(), matcher.matchAll("召唤骷髅"))
        assertEquals(listOf("骷髅马" to MatchType.EXACT), names(matcher.matchAllWithContext("骷髅", "马")))
        assertEquals(false, matcher.isTrailingPrefixDeferral("召唤苦力怕"))
        // Deferred at the end of a text that named another mob too, it comes with the next text.
        assertEquals(listOf("苦力怕" to MatchType.EXACT), names(matcher.matchAll("苦力怕和骷髅")))
        assertEquals(
            listOf("骷髅" to MatchType.EXACT, "蜘蛛" to MatchType.EXACT),
            names(matcher.matchAllWithContext("怕和骷髅", "蜘蛛"))
        )
        // Said alone it was returned through the fuzzy fallback, so the next text does not repeat it.
        assertEquals(listOf("僵尸" to MatchType.FUZZY), names(matcher.matchAll("僵尸")))
        assertEquals(
            listOf("骷髅" to MatchType.EXACT, "苦力怕" to MatchType.EXACT),
            names(matcher.matchAllWithContext("僵尸", "骷髅和苦力怕"))
        )
    }

    @Test
    fun `a near miss matches fuzzily and unrelated text matches nothing`() {
        val fuzzy = matcher.matchAll("远古守位者")
        assertEquals(listOf("远古守卫者" to MatchType.FUZZY), names(fuzzy))
        // 守位 differs from 守卫 in one character of five, and the expected confidence is 0.8.
        assertEquals(0.8f, fuzzy[0].confidence, 0.001f)
        assertEquals(emptyList<Any>(), matcher.matchAll("今天天气很好"))
        assertEquals(null, matcher.match("今天天气很好"))
    }
}
