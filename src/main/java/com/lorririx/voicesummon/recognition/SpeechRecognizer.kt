/*
 * A recognizer is started with a config and a callback, is fed audio, and is then stopped.
 */
package com.lorririx.voicesummon.recognition

interface SpeechRecognizer {
    fun start(config: VolcengineConfig, onResult: (RecognitionResult) -> Unit)
    fun feedAudio(audioData: ByteArray)
    fun stop()
    fun isRunning(): Boolean
}
