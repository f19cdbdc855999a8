/*
 * Holds one recognised text with its confidence, finality flag and creation time.
 */
package com.lorririx.voicesummon.recognition

data class RecognitionResult(
    val text: String,
    val confidence: Float = 1.0f,
    val isFinal: Boolean = true,
    val timestamp: Long = System.currentTimeMillis(),
)
