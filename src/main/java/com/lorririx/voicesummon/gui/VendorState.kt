/*
 * Holds the ASR provider name and its credential strings as one value, so that they can be
 * compared together.
 */
package com.lorririx.voicesummon.gui

/** Snapshot of the ASR vendor credential fields. */
internal data class VendorState(
    val provider: String,
    val volcengineApiKey: String,
    val aliyunAppKey: String,
    val aliyunAccessKeyId: String,
    val aliyunAccessKeySecret: String
) {
    /**
     * True when any of the five fields differs from the passed value, compared by string equality.
     * It is false only when all five match.
     */
    fun differsFrom(provider: String, volcengineApiKey: String, aliyunAppKey: String, aliyunAccessKeyId: String, aliyunAccessKeySecret: String): Boolean =
        this.provider != provider ||
            this.volcengineApiKey != volcengineApiKey ||
            this.aliyunAppKey != aliyunAppKey ||
            this.aliyunAccessKeyId != aliyunAccessKeyId ||
            this.aliyunAccessKeySecret != aliyunAccessKeySecret
}
