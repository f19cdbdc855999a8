/*
 * Names three kinds of match: exact, fuzzy, or through an alias.
 */
package com.lorririx.voicesummon.mob

enum class MatchType {
    EXACT,
    FUZZY,
    ALIAS
}
