/*
 * Lets a log level be chosen as a value. isEnabled and log each switch on the constant and call
 * the matching SLF4J Logger method, so callers can test and write at a configured level without
 * branching themselves.
 */
package com.telralix.cat.bomxray.common.log

import org.slf4j.Logger

/**
 * A logging level chosen at runtime.
 */
enum class Level {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR;

    fun isEnabled(logger: Logger): Boolean = when (this) {
        TRACE -> logger.isTraceEnabled
        DEBUG -> logger.isDebugEnabled
        INFO -> logger.isInfoEnabled
        WARN -> logger.isWarnEnabled
        ERROR -> logger.isErrorEnabled
    }

    fun log(logger: Logger, format: String, vararg args: Any?) = when (this) {
        TRACE -> logger.trace(format, *args)
        DEBUG -> logger.debug(format, *args)
        INFO -> logger.info(format, *args)
        WARN -> logger.warn(format, *args)
        ERROR -> logger.error(format, *args)
    }
}
