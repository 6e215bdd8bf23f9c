/*
 * Logs Maven resolver repository events through a fixed Level chosen at construction. Each
 * overridden callback, covering descriptor problems, invalid metadata, and the resolve, download,
 * install and deploy steps for artifacts and metadata, calls the shared log function. So the level
 * and format are set in one place. When an event carries an exception, it is passed along as an
 * extra argument.
 */
package com.telralix.cat.bomxray.maven

import com.telralix.cat.bomxray.common.log.Level
import org.eclipse.aether.AbstractRepositoryListener
import org.eclipse.aether.RepositoryEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A logger repository listener that logs all events at the given level.
 */
class LoggingRepositoryListener(private val logger: Logger, private val level: Level) : AbstractRepositoryListener()
{

  /**
   * Falls back to an SLF4J logger named after this class.
   */
  constructor(level: Level):this(LoggerFactory.getLogger(LoggingRepositoryListener::class.java), level)

  /**
   * The event fills the single {} placeholder. Any exception is added after it rather than
   * rendered into the message.
   */
  private fun log(event: RepositoryEvent) = event.exception.let {
    when (it) {
      null -> level.log(logger, "{}", event)
      else -> level.log(logger, "{}", event, it)
    }
  }

  override fun artifactDescriptorInvalid(event: RepositoryEvent) {
    log(event)
  }

  override fun artifactDescriptorMissing(event: RepositoryEvent) {
    log(event)
  }

  override fun metadataInvalid(event: RepositoryEvent) {
    log(event)
  }

  /**
   * Progress events such as resolving and resolved go out at the same level as failures, because
   * the level is fixed per instance.
   */
  override fun artifactResolving(event: RepositoryEvent) {
    log(event)
  }

  override fun artifactResolved(event: RepositoryEvent) {
    log(event)
  }

  override fun metadataResolving(event: RepositoryEvent) {
    log(event)
  }

  override fun metadataResolved(event: RepositoryEvent) {
    log(event)
  }

  override fun artifactDownloading(event: RepositoryEvent) {
    log(event)
  }

  override fun artifactDownloaded(event: RepositoryEvent) {
    log(event)
  }

  override fun metadataDownloading(event: RepositoryEvent) {
    log(event)
  }

  override fun metadataDownloaded(event: RepositoryEvent) {
    log(event)
  }

  override fun artifactInstalling(event: RepositoryEvent) {
    log(event)
  }

  override fun artifactInstalled(event: RepositoryEvent) {
    log(event)
  }

  override fun metadataInstalling(event: RepositoryEvent) {
    log(event)
  }

  override fun metadataInstalled(event: RepositoryEvent) {
    log(event)
  }

  override fun artifactDeploying(event: RepositoryEvent) {
    log(event)
  }

  override fun artifactDeployed(event: RepositoryEvent) {
    log(event)
  }

  override fun metadataDeploying(event: RepositoryEvent) {
    log(event)
  }

  override fun metadataDeployed(event: RepositoryEvent) {
    log(event)
  }
}
