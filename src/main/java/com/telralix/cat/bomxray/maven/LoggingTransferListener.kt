/*
 * Logs Maven resolver transfer events at a fixed Level, in the same way as the repository
 * listener. Initiated, started, corrupted, succeeded and failed transfers are logged.
 * transferProgressed is not overridden, so per-chunk progress is left out.
 */
package com.telralix.cat.bomxray.maven

import com.telralix.cat.bomxray.common.log.Level
import org.eclipse.aether.transfer.AbstractTransferListener
import org.eclipse.aether.transfer.TransferEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A logger transfer listener that logs all events at the given level.
 */
class LoggingTransferListener(private val logger: Logger, private val level: Level) : AbstractTransferListener()
{

  /**
   * Falls back to an SLF4J logger named after this class.
   */
  constructor(level: Level):this(LoggerFactory.getLogger(LoggingTransferListener::class.java), level)

  private fun log(event: TransferEvent) = event.exception.let {
    when (it) {
      null -> level.log(logger, "{}", event)
      else -> level.log(logger, "{}", event, it)
    }
  }

  override fun transferInitiated(event: TransferEvent) {
    log(event)
  }

  override fun transferStarted(event: TransferEvent) {
    log(event)
  }

  /**
   * When a corrupted or failed transfer carries an exception, log passes it as an extra argument.
   */
  override fun transferCorrupted(event: TransferEvent) {
    log(event)
  }

  override fun transferSucceeded(event: TransferEvent) {
    log(event)
  }

  override fun transferFailed(event: TransferEvent) {
    log(event)
  }
}
