/*
 * Sends every logging call to the SLF4J console logger and, when enabled, also appends it to a
 * per-day file under logs/voicesummon; separately it overwrites text.txt with the latest
 * recognition or summon event. getLogger wraps a logger in ProxySLF4JLogger, whose info, warn,
 * error and single-message debug overloads forward to the delegate and then call writeToFile. The
 * shared PrintWriter and enabled flag are guarded by this object's monitor through the
 * @Synchronized methods. init(fileLog = true) must run before file lines appear. Trace, marker
 * overloads, and the two-argument warn, error and debug forms reach the console only.
 */
package com.lorririx.voicesummon.util

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.charset.StandardCharsets
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.slf4j.Marker
import org.slf4j.helpers.MessageFormatter

/**
 * 统一日志门面 + 文件输出。
 *
 * 自定义一个 SLF4J Logger 代理，在调用 slf4j Logger 的同时额外写入文件。
 */
object ModLogger {
    /**
     * A relative path, so it is resolved against the process working directory, not a fixed
     * location.
     */
    private const val LOG_DIR = "logs/voicesummon"
    /**
     * Null while file logging is off, after shutdown, or when opening failed; set by openLogFile
     * and cleared by closeLogFile.
     */
    private var logFileWriter: PrintWriter? = null
    private var fileLogEnabled = false

    /** 按配置开启或关闭文件日志 */
    @Synchronized
    fun init(debug: Boolean, fileLog: Boolean) {
        // The flag is set before opening, so if openLogFile fails the flag stays true with a null
        // writer and writeToFile silently drops every line.
        fileLogEnabled = fileLog
        if (fileLog) {
            // Skipping an existing writer keeps repeated init(…, true) calls from opening a second
            // handle on the same file.
            if (logFileWriter == null) {
                openLogFile()
            }
        } else {
            closeLogFile()
        }
    }

    /**
     * Not synchronized itself; it is reached only through the synchronized init and clearLog. The
     * date is fixed when the writer opens, so a session crossing midnight keeps appending to the
     * earlier day's file.
     */
    private fun openLogFile() {
        try {
            val logDir = File(LOG_DIR)
            if (!logDir.exists()) logDir.mkdirs()
            val dateStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            val logFile = File(logDir, "voicesummon-$dateStr.log")
            // Append mode keeps earlier runs of the same day, and autoflush makes each println
            // reach the file immediately.
            logFileWriter = PrintWriter(FileWriter(logFile, StandardCharsets.UTF_8, true), true)
            logFileWriter?.println("=== VoiceSummon Log Started at ${LocalDateTime.now()} ===")
        } catch (e: Exception) {
            // On failure the writer stays null and the problem is reported only on stderr.
            System.err.println("[VoiceSummon] Failed to initialize file logging: ${e.message}")
        }
    }

    private fun closeLogFile() {
        try {
            // The end banner is written before closing so the file shows where the session
            // stopped.
            logFileWriter?.println("=== VoiceSummon Log Ended at ${LocalDateTime.now()} ===")
            logFileWriter?.close()
        } catch (_: Exception) {}
        // Cleared outside the try so a failed close still leaves the object ready for a fresh
        // open.
        logFileWriter = null
    }

    /** 获取一个 slf4j Logger（输出到 console 的同时写入文件日志） */
    fun getLogger(name: String): Logger {
        // A new proxy is built on every call; nothing is cached per name.
        val logger = LoggerFactory.getLogger(name)
        return ProxySLF4JLogger(logger, name)
    }

    /**
     * 用 SLF4J 的 MessageFormatter 填充 {} 占位符。
     */
    private fun formatMessage(format: String, args: Array<out Any?>): String {
        // Fills {} placeholders in order, e.g. "{} x{}" with ["zombie", 3] gives "zombie x3";
        // placeholders without an argument stay as literal {}.
        return MessageFormatter.arrayFormat(format, args).message
    }

    /** 写入日志到文件（同步） */
    @Synchronized
    fun writeToFile(level: String, name: String, message: String) {
        // No-op unless file logging is on and the writer actually opened.
        if (!fileLogEnabled || logFileWriter == null) return
        try {
            val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))
            // The whole line is written under the monitor, so concurrent loggers never interleave
            // within a line.
            logFileWriter?.println("[$timestamp] [$level] [$name] $message")
        } catch (_: Exception) {}
    }

    /** 写入识别到的文字（覆盖写入 text.txt） */
    @Synchronized
    fun writeRecognizedText(text: String) {
        // Not gated by fileLogEnabled; text.txt is written even when file logging is off.
        writeTextFile("识别：$text")
    }

    /** 写入召唤成功记录（覆盖写入 text.txt） */
    @Synchronized
    fun writeSummonSuccess(speaker: String, mobName: String, count: Int, target: String) {
        writeTextFile("召唤成功：$speaker 召唤 $mobName x$count（目标：$target）")
    }

    private fun writeTextFile(content: String) {
        try {
            val logDir = File(LOG_DIR)
            if (!logDir.exists()) logDir.mkdirs()
            val textFile = File(logDir, "text.txt")
            val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            // Append is false, so the file is truncated and holds only the most recent entry.
            FileWriter(textFile, StandardCharsets.UTF_8, false).use { it.write("[$timestamp] $content\n") }
        } catch (_: Exception) {}
    }

    /** 清空日志文件 */
    @Synchronized
    fun clearLog() {
        // Does nothing when file logging is off, so it never opens a writer that init did not
        // request.
        if (!fileLogEnabled) return
        // The writer is closed first so its handle is released before the file is deleted.
        closeLogFile()
        try {
            val dateStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
            val logFile = File(LOG_DIR, "voicesummon-$dateStr.log")
            // Only today's file is removed; files from other days remain, and a failed delete is
            // ignored.
            if (logFile.exists()) logFile.delete()
        } catch (_: Exception) {}
        // Reopens a new, empty file for the current date with a fresh start banner.
        openLogFile()
    }

    /** 关闭日志文件 */
    @Synchronized
    fun shutdown() {
        // The enabled flag stays true, so later writes are dropped until init opens a writer
        // again.
        closeLogFile()
    }

    private fun stackTrace(throwable: Throwable): String {
        val sw = StringWriter()
        // Captures the full printed trace, including causes, as one string for the file line.
        throwable.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    /**
     * 自定义 SLF4J Logger 代理：先委托给 console 输出，再写入文件日志。
     */
    class ProxySLF4JLogger(private val delegate: Logger, private val loggerName: String) : Logger {

        // ---- 核心日志方法（委托 console 后再写入文件） ----

        override fun info(msg: String) { delegate.info(msg); logWithFile("INFO", msg) }
        /**
         * The file copy is formatted and written regardless of the delegate's level, so lines
         * filtered out of the console still reach the file.
         */
        override fun info(format: String, arg: Any?) { delegate.info(format, arg); logWithFile("INFO", formatMessage(format, arrayOf(arg))) }
        override fun info(format: String, vararg args: Any?) { delegate.info(format, *args); logWithFile("INFO", formatMessage(format, args)) }
        override fun info(format: String, arg1: Any?, arg2: Any?) { delegate.info(format, arg1, arg2); logWithFile("INFO", formatMessage(format, arrayOf(arg1, arg2))) }

        override fun warn(msg: String) { delegate.warn(msg); logWithFile("WARN", msg) }
        override fun warn(format: String, arg: Any?) { delegate.warn(format, arg); logWithFile("WARN", formatMessage(format, arrayOf(arg))) }
        override fun warn(format: String, vararg args: Any?) { delegate.warn(format, *args); logWithFile("WARN", formatMessage(format, args)) }

        override fun error(msg: String) { delegate.error(msg); logWithFile("ERROR", msg) }
        override fun error(format: String, arg: Any?) { delegate.error(format, arg); logWithFile("ERROR", formatMessage(format, arrayOf(arg))) }
        override fun error(format: String, vararg args: Any?) { delegate.error(format, *args); logWithFile("ERROR", formatMessage(format, args)) }
        /**
         * Only this error overload appends a stack trace to the file; info and warn with a
         * throwable go to the console alone.
         */
        override fun error(msg: String, throwable: Throwable) { delegate.error(msg, throwable); logWithFile("ERROR", msg, throwable) }

        /**
         * Debug lines reach the file even when isDebugEnabled on the delegate is false.
         */
        override fun debug(msg: String) { delegate.debug(msg); logWithFile("DEBUG", msg) }
        override fun debug(format: String, arg: Any?) { delegate.debug(format, arg); logWithFile("DEBUG", formatMessage(format, arrayOf(arg))) }
        override fun debug(format: String, vararg args: Any?) { delegate.debug(format, *args); logWithFile("DEBUG", formatMessage(format, args)) }

        // ---- 以下委托给 delegate（不额外写文件） ----

        override fun getName() = delegate.name
        /**
         * Level checks report the delegate's configuration, not whether file logging is active.
         */
        override fun isTraceEnabled() = delegate.isTraceEnabled
        override fun isTraceEnabled(marker: Marker) = delegate.isTraceEnabled(marker)
        override fun trace(msg: String) = delegate.trace(msg)
        override fun trace(format: String, arg: Any?) = delegate.trace(format, arg)
        override fun trace(format: String, arg1: Any?, arg2: Any?) = delegate.trace(format, arg1, arg2)
        override fun trace(format: String, vararg arguments: Any?) = delegate.trace(format, *arguments)
        override fun trace(msg: String, throwable: Throwable) = delegate.trace(msg, throwable)
        override fun trace(marker: Marker, msg: String) = delegate.trace(marker, msg)
        override fun trace(marker: Marker, format: String, arg: Any?) = delegate.trace(marker, format, arg)
        override fun trace(marker: Marker, format: String, arg1: Any?, arg2: Any?) = delegate.trace(marker, format, arg1, arg2)
        override fun trace(marker: Marker, format: String, vararg argumentArray: Any?) = delegate.trace(marker, format, *argumentArray)
        override fun trace(marker: Marker, msg: String, throwable: Throwable) = delegate.trace(marker, msg, throwable)
        override fun isDebugEnabled() = delegate.isDebugEnabled
        override fun isDebugEnabled(marker: Marker) = delegate.isDebugEnabled(marker)
        override fun debug(format: String, arg1: Any?, arg2: Any?) = delegate.debug(format, arg1, arg2)
        override fun debug(msg: String, throwable: Throwable) = delegate.debug(msg, throwable)
        override fun debug(marker: Marker, msg: String) = delegate.debug(marker, msg)
        override fun debug(marker: Marker, format: String, arg: Any?) = delegate.debug(marker, format, arg)
        override fun debug(marker: Marker, format: String, arg1: Any?, arg2: Any?) = delegate.debug(marker, format, arg1, arg2)
        override fun debug(marker: Marker, format: String, vararg argumentArray: Any?) = delegate.debug(marker, format, *argumentArray)
        override fun debug(marker: Marker, msg: String, throwable: Throwable) = delegate.debug(marker, msg, throwable)
        override fun isInfoEnabled() = delegate.isInfoEnabled
        override fun isInfoEnabled(marker: Marker) = delegate.isInfoEnabled(marker)
        override fun info(msg: String, throwable: Throwable) = delegate.info(msg, throwable)
        override fun info(marker: Marker, msg: String) = delegate.info(marker, msg)
        override fun info(marker: Marker, format: String, arg: Any?) = delegate.info(marker, format, arg)
        override fun info(marker: Marker, format: String, arg1: Any?, arg2: Any?) = delegate.info(marker, format, arg1, arg2)
        override fun info(marker: Marker, format: String, vararg argumentArray: Any?) = delegate.info(marker, format, *argumentArray)
        override fun info(marker: Marker, msg: String, throwable: Throwable) = delegate.info(marker, msg, throwable)
        override fun isWarnEnabled() = delegate.isWarnEnabled
        override fun isWarnEnabled(marker: Marker) = delegate.isWarnEnabled(marker)
        override fun warn(format: String, arg1: Any?, arg2: Any?) = delegate.warn(format, arg1, arg2)
        override fun warn(msg: String, throwable: Throwable) = delegate.warn(msg, throwable)
        override fun warn(marker: Marker, msg: String) = delegate.warn(marker, msg)
        override fun warn(marker: Marker, format: String, arg: Any?) = delegate.warn(marker, format, arg)
        override fun warn(marker: Marker, format: String, arg1: Any?, arg2: Any?) = delegate.warn(marker, format, arg1, arg2)
        override fun warn(marker: Marker, format: String, vararg argumentArray: Any?) = delegate.warn(marker, format, *argumentArray)
        override fun warn(marker: Marker, msg: String, throwable: Throwable) = delegate.warn(marker, msg, throwable)
        override fun isErrorEnabled() = delegate.isErrorEnabled
        override fun isErrorEnabled(marker: Marker) = delegate.isErrorEnabled(marker)
        override fun error(format: String, arg1: Any?, arg2: Any?) = delegate.error(format, arg1, arg2)
        override fun error(marker: Marker, msg: String) = delegate.error(marker, msg)
        override fun error(marker: Marker, format: String, arg: Any?) = delegate.error(marker, format, arg)
        override fun error(marker: Marker, format: String, arg1: Any?, arg2: Any?) = delegate.error(marker, format, arg1, arg2)
        override fun error(marker: Marker, format: String, vararg argumentArray: Any?) = delegate.error(marker, format, *argumentArray)
        override fun error(marker: Marker, msg: String, throwable: Throwable) = delegate.error(marker, msg, throwable)

        // ---- 文件日志辅助 ----

        private fun logWithFile(level: String, msg: String, throwable: Throwable? = null) {
            // The trace is placed on the lines after the message inside a single file entry.
            val fullMsg = if (throwable != null) {
                "$msg\n${stackTrace(throwable)}"
            } else {
                msg
            }
            // Routes through the synchronized writeToFile, which applies the enabled and writer
            // checks.
            writeToFile(level, loggerName, fullMsg)
        }
    }
}
