/*
 * Scores how close two strings are by Levenshtein edit distance and normalizes text by stripping
 * listed punctuation and whitespace and lowercasing.
 */
package com.lorririx.voicesummon.util

/**
 * 文本处理工具：编辑距离 + 文本清洗
 */
object TextUtils {

    /**
     * 计算两个字符串之间的 Levenshtein 编辑距离。
     * 使用动态规划，额外空间为 s2 长度的两行数组。
     */
    fun levenshteinDistance(s1: String, s2: String): Int {
        val len1 = s1.length
        val len2 = s2.length

        // An empty side needs as many insertions as the other string's length.
        if (len1 == 0) return len2
        if (len2 == 0) return len1

        // 只需两行滚动
        var prev = IntArray(len2 + 1) { it }
        var curr = IntArray(len2 + 1)

        // Row i holds distances from the first i chars of s1 to each prefix of s2, e.g. "kitten"
        // vs "sitting" ends at 3.
        for (i in 1..len1) {
            curr[0] = i
            for (j in 1..len2) {
                val cost = if (s1[i - 1] == s2[j - 1]) 0 else 1
                curr[j] = minOf(
                    prev[j] + 1,                // 删除
                    curr[j - 1] + 1,            // 插入
                    prev[j - 1] + cost           // 替换
                )
            }
            // After the swap prev holds the finished row, which is why the result is read from
            // prev.
            val tmp = prev; prev = curr; curr = tmp
        }

        return prev[len2]
    }

    /**
     * 基于编辑距离计算两个字符串的相似度 (0.0 ~ 1.0)。
     * 1.0 表示完全匹配，0.0 表示完全不同。
     */
    fun levenshteinSimilarity(s1: String, s2: String): Float {
        if (s1.isEmpty() && s2.isEmpty()) return 1.0f
        if (s1.isEmpty() || s2.isEmpty()) return 0.0f
        val maxLen = maxOf(s1.length, s2.length)
        val dist = levenshteinDistance(s1, s2)
        // Distance is scaled by the longer length, e.g. "abc" vs "abd": 1 - 1/3 ≈ 0.667.
        return 1.0f - dist.toFloat() / maxLen
    }

    /**
     * 清洗文本：去标点、空格、转小写。
     */
    fun cleanText(text: String): String {
        // Removes matches anywhere, not only at the ends: "Zombie (x2)" becomes "zombiex2"; ASCII
        // commas, periods, ! and ? are not in the class and survive.
        return text.replace(PUNCTUATION_REGEX, "").trim().lowercase()
    }

    /** 连续标点/空格的正则，用于合并清洗 */
    private val PUNCTUATION_REGEX =
        Regex("[，。！？、；：\"'\\[\\]【】（）()\\s]+")
}
