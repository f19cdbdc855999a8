/*
 * These are the credentials passed to start. apiKey, resourceId and cluster must be given, and the
 * other fields are optional.
 */
package com.lorririx.voicesummon.recognition

data class VolcengineConfig(
    val apiKey: String,
    val resourceId: String,
    val cluster: String,
    val boostingTableId: String = "",
    // 以下为阿里云引擎的凭证字段。
    val aliyunAppKey: String = "",
    val aliyunAccessKeyId: String = "",
    val aliyunAccessKeySecret: String = "",
)
