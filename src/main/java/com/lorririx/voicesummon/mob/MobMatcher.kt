/*
 * Resolves free text to values of MobMapping.DEFAULT_MOB_MAP by searching for keyword substrings
 * built from names and aliases, and falls back to whole-text Levenshtein similarity when no
 * keyword hits. Each public entry point first normalizes input with TextUtils.cleanText, and the
 * lazily built keyword list feeds both the substring scans and the prefix checks. match returns
 * the single longest hit, while matchAll and matchAllWithContext return several non-overlapping
 * hits in text order. Callers feeding text in pieces pass the earlier text as contextPrefix so a
 * name split across pieces is reported once, and isTrailingPrefixDeferral tells them when to wait
 * for the next piece.
 */
package com.lorririx.voicesummon.mob

import com.lorririx.voicesummon.util.TextUtils
import net.minecraft.class_1299

/**
 * 怪物名匹配引擎，支持精确匹配、别名匹配、包含匹配和模糊匹配。
 */
class MobMatcher {

    private val exactMap: Map<String, class_1299<*>> = MobMapping.DEFAULT_MOB_MAP
    /**
     * Alias values are used as keys into exactMap when a result is built, so an alias whose target
     * is not a key there never produces a result.
     */
    private val aliasMap: Map<String, String> = MobAlias.getAllAliases()

    /**
     * target is the exactMap key that cleaned resolves to, and type sets the confidence later:
     * 0.95 for EXACT, 0.85 for ALIAS.
     */
    private data class KeywordEntry(val cleaned: String, val target: String, val type: MatchType)

    private val keywords: List<KeywordEntry> by lazy {
        val list = mutableListOf<KeywordEntry>()
        for (name in exactMap.keys) {
            list.add(KeywordEntry(TextUtils.cleanText(name), name, MatchType.EXACT))
        }
        for ((alias, target) in aliasMap) {
            list.add(KeywordEntry(TextUtils.cleanText(alias), target, MatchType.ALIAS))
        }
        list
    }

    /**
     * Drops duplicate cleaned strings, so a name and an alias that normalize alike are checked
     * once in prefix tests.
     */
    private val keywordSet: Set<String> by lazy { keywords.map { it.cleaned }.toSet() }

    /**
     * 所有关键词（含别名）规范化后的最大字符数。
     */
    val maxKeywordLength: Int by lazy { keywords.maxOfOrNull { it.cleaned.length } ?: 0 }

    /**
     * 若规范化后的文本以某关键词结尾，**且**该关键词是**更长怪物名的严格前缀**（如「小骷」之于「小骷髅」），
     * 返回 true，表示应延迟处理，等待下一段文本拼接。
     */
    fun isTrailingPrefixDeferral(text: String): Boolean {
        val cleaned = TextUtils.cleanText(text)
        if (cleaned.isEmpty()) return false
        for (entry in keywords) {
            if (entry.cleaned.isEmpty()) continue
            // With keywords 小骷 and 小骷髅, text ending in 小骷 returns true, while text ending in 小骷髅
            // does not, because it does not end with 小骷.
            if (cleaned.endsWith(entry.cleaned) && isStrictPrefixOfLongerKeyword(entry.cleaned)) {
                return true
            }
        }
        return false
    }

    private fun isStrictPrefixOfLongerKeyword(word: String): Boolean {
        if (word.isEmpty()) return false
        for (kw in keywordSet) {
            // The length test keeps a keyword from counting as a prefix of itself.
            if (kw.length > word.length && kw.startsWith(word)) return true
        }
        return false
    }

    fun match(text: String): MobMatchResult? {
        if (text.isBlank()) return null

        val cleaned = TextUtils.cleanText(text)

        // Fuzzy scoring runs only when no keyword appears anywhere in the cleaned text.
        longestKeywordMatch(cleaned)?.let { return it }

        fuzzyMatch(cleaned)?.let { return it }

        return null
    }

    fun matchAll(text: String): List<MobMatchResult> {
        if (text.isBlank()) return emptyList()

        val cleaned = TextUtils.cleanText(text)

        // A deferred trailing prefix yields no keyword hit here, so the fuzzy fallback below may
        // still return a result for the whole text.
        val multi = multiKeywordMatch(cleaned, 0, deferTrailingPrefix = true)
        if (multi.isNotEmpty()) return multi

        fuzzyMatch(cleaned)?.let { return listOf(it) }

        return emptyList()
    }

    fun matchAllWithContext(contextPrefix: String, newText: String): List<MobMatchResult> {
        if (newText.isBlank()) return emptyList()

        val cleanedPrefix = TextUtils.cleanText(contextPrefix)
        val cleanedNew = TextUtils.cleanText(newText)
        if (cleanedNew.isEmpty()) return emptyList()
        // With nothing usable before it, the new text is scanned exactly as matchAll would.
        if (cleanedPrefix.isEmpty()) return matchAll(newText)

        // 对前缀与新文本拼接后的全文扫描，只输出结束位置落在新文本内的匹配
        val full = cleanedPrefix + cleanedNew
        val from = cleanedPrefix.length
        val multi = multiKeywordMatch(full, from, deferTrailingPrefix = true)
        if (multi.isNotEmpty()) return multi

        // Fuzzy scoring uses only the new text, so the earlier piece does not lower its
        // similarity.
        fuzzyMatch(cleanedNew)?.let { return listOf(it) }
        return emptyList()
    }

    /**
     * 在 [cleanedText] 中按最长优先、互不重叠地选取关键词匹配；仅结束位置大于 [minEndExclusive] 的匹配会输出为怪物结果。
     * 匹配用全文，以便带入 contextPrefix 的串能由前面决定区间。
     * 在 [deferTrailingPrefix] 下，恰好落在文末且为更长怪物名严格前缀的匹配不输出，等下一段拼上。
     */
    private fun multiKeywordMatch(
        cleanedText: String,
        minEndExclusive: Int = 0,
        deferTrailingPrefix: Boolean = false
    ): List<MobMatchResult> {
        data class Hit(val start: Int, val end: Int, val entry: KeywordEntry)

        if (cleanedText.isEmpty()) return emptyList()

        val hits = mutableListOf<Hit>()
        for (entry in keywords) {
            if (entry.cleaned.isEmpty()) continue
            var from = 0
            while (from <= cleanedText.length) {
                val idx = cleanedText.indexOf(entry.cleaned, from)
                if (idx < 0) break
                hits.add(Hit(idx, idx + entry.cleaned.length, entry))
                // Restarting after the hit's end keeps repeats of one keyword from overlapping;
                // overlaps between different keywords are settled by the greedy pass below.
                from = idx + entry.cleaned.length
            }
        }
        if (hits.isEmpty()) return emptyList()

        // Longest first, then leftmost: in 小骷髅 the 0..3 hit claims its cells before a 1..3 hit for
        // 骷髅, which is then rejected.
        hits.sortWith(compareByDescending<Hit> { it.end - it.start }.thenBy { it.start })
        val occupied = BooleanArray(cleanedText.length)
        val selected = mutableListOf<Hit>()
        for (h in hits) {
            var ok = true
            for (i in h.start until h.end) {
                if (occupied[i]) {
                    ok = false
                    break
                }
            }
            if (ok) {
                for (i in h.start until h.end) occupied[i] = true
                selected.add(h)
            }
        }
        if (selected.size > 1) {
            // Greedy selection ran in length order, so hits are put back into text order for
            // output.
            selected.sortWith(compareBy { it.start })
        }

        // Insertion order keeps the first occurrence in the text, so a name and its alias for the
        // same mapped value give one result.
        val seenTypes = LinkedHashSet<class_1299<*>>()
        val textLen = cleanedText.length
        val result = mutableListOf<MobMatchResult>()
        for (h in selected) {
            // Hits that end inside the prefix were output by the earlier call, except one at its very
            // end that the earlier call deferred. One that fills the whole prefix was the earlier text
            // alone, which the fuzzy fallback returned. A hit that crosses into the new text is still
            // output, e.g. prefix 「小骷」 plus new 「髅」 gives 0..3, and 3 > 2.
            if (h.end < minEndExclusive || (h.end == minEndExclusive && (h.start == 0 || !isStrictPrefixOfLongerKeyword(h.entry.cleaned)))) continue
            // 文末的匹配若是更长怪物名的严格前缀（如「小骷」），可能尚未说完，暂不输出
            if (deferTrailingPrefix) {
                if (h.end == textLen && isStrictPrefixOfLongerKeyword(h.entry.cleaned)) {
                    continue
                }
            }
            val entity = exactMap[h.entry.target] ?: continue
            if (entity in seenTypes) continue
            seenTypes.add(entity)
            result.add(MobMatchResult(entity, h.entry.target, h.entry.type, if (h.entry.type == MatchType.EXACT) 0.95f else 0.85f))
        }
        return result
    }

    /**
     * The strict length comparison keeps the earliest keyword among equal-length hits, and exact
     * names are listed before aliases.
     */
    private fun longestKeywordMatch(cleanedText: String): MobMatchResult? {
        var bestEntry: KeywordEntry? = null
        for (entry in keywords) {
            if (cleanedText.contains(entry.cleaned)) {
                if (bestEntry == null || entry.cleaned.length > bestEntry.cleaned.length) {
                    bestEntry = entry
                }
            }
        }
        if (bestEntry != null) {
            val entity = exactMap[bestEntry.target]
            if (entity != null) {
                return MobMatchResult(entity, bestEntry.target, bestEntry.type, if (bestEntry.type == MatchType.EXACT) 0.95f else 0.85f)
            }
        }
        return null
    }

    private fun fuzzyMatch(cleanedText: String): MobMatchResult? {
        var bestMonster: String? = null
        var bestScore = 0f

        for (monster in exactMap.keys) {
            val sim = TextUtils.levenshteinSimilarity(cleanedText, monster)
            // Only similarities strictly above 0.7 qualify, and a tie keeps the key met first in
            // exactMap's iteration order.
            if (sim > 0.7f && (bestMonster == null || sim > bestScore)) {
                bestScore = sim
                bestMonster = monster
            }
        }

        if (bestMonster != null) {
            val entity = exactMap[bestMonster]
            if (entity != null) {
                // The reported confidence is the similarity score itself rather than a fixed
                // value.
                return MobMatchResult(entity, bestMonster, MatchType.FUZZY, bestScore)
            }
        }
        return null
    }
}
