/*
 * Builds the pieces needed to resolve Maven artifacts from a MavenResolverConfiguration. The
 * repository system comes lazily from MavenServiceLocator and is cached after the first non-null
 * lookup. createRemoteRepositories turns the configured URLs into RemoteRepository entries,
 * keeping only those that match an allowlist entry by prefix. createSession builds a read-only
 * session on the local repository directory, adding configured artifact types, a cache, logging
 * listeners and properties. The no-argument createSession joins these steps, so callers need no
 * set call order.
 */
package com.telralix.cat.bomxray.maven

import com.google.common.collect.ImmutableList
import com.telralix.cat.bomxray.common.text.MoreStrings
import java.io.File
import java.net.URI
import mu.KotlinLogging
import org.apache.maven.repository.internal.MavenRepositorySystemUtils
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.RepositorySystemSession
import org.eclipse.aether.artifact.ArtifactTypeRegistry
import org.eclipse.aether.repository.LocalRepository
import org.eclipse.aether.repository.RemoteRepository
import org.eclipse.aether.repository.RepositoryPolicy
import org.eclipse.aether.util.artifact.OverlayArtifactTypeRegistry

/**
 * Support creation of components to resolve maven artifacts.
 */
class MavenResolver(private val configuration: MavenResolverConfiguration) {

  private val serviceLocator = MavenServiceLocator()

  /**
   * Fails at construction with IllegalStateException when no directory is configured, so later
   * calls can rely on a non-null value.
   */
  private val repositoryDirectory: File = checkNotNull(configuration.repositoryDirectory) {
    "Missing required repository-directory"
  }

  private var cachedRepositorySystem: RepositorySystem? = null

  /**
   * Asks the locator again on every call until it returns a non-null system, then always returns
   * that cached instance.
   */
  fun getRepositorySystem(): RepositorySystem? {
    if (cachedRepositorySystem == null) {
      cachedRepositorySystem = serviceLocator.getService(RepositorySystem::class.java)
    }
    return cachedRepositorySystem
  }

  fun createRemoteRepositories(): List<RemoteRepository> {
    // Combine the url white-list with the primary urls
    val allowlist = mutableSetOf<URI>().apply {
      addAll(configuration.allowlist)
      addAll(configuration.urls)
    }
    log.debug { "Repository-url allowlist: $allowlist" }

    val repositories = mutableListOf<RemoteRepository>()

    // Configure the primary repositories
    appendRemoteRepositories(repositories, allowlist, "primary", configuration.urls)

    if (log.isDebugEnabled) {
      log.debug { "${repositories.size} remote-repositories:" }
      repositories.forEach {
        log.debug { "  $it" }
      }
    }

    // Callers receive an immutable copy, so the working list cannot be changed through the result.
    return ImmutableList.copyOf(repositories)
  }

  /**
   * Appends one repository per allowed URL, in the order given, and leaves entries already in the
   * list unchanged.
   */
  private fun appendRemoteRepositories(
      repositories: MutableList<RemoteRepository>,
      allowlist: Set<URI>,
      prefix: String,
      urls: Collection<URI>
  ) {
    // A URL is allowed when its text starts with the text of any allowlist entry; an empty
    // allowlist rejects every URL and logs a warning for each one.
    val allowed = { url: URI ->
      allowlist.any { url.toString().startsWith(it.toString()) }.also {
        if (!it)
          log.warn { "Skipping non-allowed repository URL: $url" }
      }
    }

    log.debug {
      "Snapshots enabled: ${configuration.snapshotsEnabled}" +
          "; update-policy: ${configuration.snapshotUpdatePolicy}" +
          "; checksum-policy: ${configuration.snapshotChecksumPolicy}"
    }

    // Numbering runs over the URLs that pass the filter, so skipped URLs leave no gaps: with
    // prefix "primary", the first kept URL gets id "primary-01" and the second "primary-02".
    urls.filter(allowed).forEachIndexed { i, url ->
      val id = String.format("%s-%02d", prefix, i + 1)
      // Release artifacts are always enabled, never re-checked for updates, and their checksums
      // are ignored; only the snapshot policy comes from configuration.
      val builder = RemoteRepository.Builder(id, "default", url.toString())
          .setPolicy(RepositoryPolicy(true, RepositoryPolicy.UPDATE_POLICY_NEVER, RepositoryPolicy.CHECKSUM_POLICY_IGNORE))
          .setSnapshotPolicy(RepositoryPolicy(
              configuration.snapshotsEnabled,
              configuration.snapshotUpdatePolicy.value,
              configuration.snapshotChecksumPolicy.value
          ))
      repositories.add(builder.build())
    }
  }

  //
  // RepositorySystemSession
  //

  fun createSession(system: RepositorySystem?, repositoryDirectory: File?): RepositorySystemSession {
    val session = MavenRepositorySystemUtils.newSession()

    session.dependencyTraverser = null

    val localRepository = LocalRepository(repositoryDirectory)
    // Throws NullPointerException if no repository system is passed, for example when the locator
    // could not create one.
    session.localRepositoryManager = system!!.newLocalRepositoryManager(session, localRepository)

    // Configuration
    session.artifactTypeRegistry = createArtifactTypeRegistry(session, configuration)
    // Every session gets a new cache instance, so cached entries are not shared between sessions.
    session.cache = RepositoryCacheImpl(configuration.repositoryCache)
    session.isIgnoreArtifactDescriptorRepositories = configuration.ignoreArtifactDescriptorRepositories
    session.transferListener = LoggingTransferListener(configuration.transferListenerLevel)
    session.repositoryListener = LoggingRepositoryListener(configuration.repositoryListenerLevel)

    // Properties
    session.setSystemProperties(configuration.systemProperties)
    session.setConfigProperties(configuration.sessionProperties)
    if (log.isDebugEnabled) {
      val sessionProperties = session.configProperties
      if (sessionProperties.isNotEmpty()) {
        log.debug("Session properties:")
        sessionProperties.forEach { (key, value) -> log.debug { "  $key=$value" } }
      }
    }

    // This must stay the last mutation, because setters on a read-only session throw
    // IllegalStateException.
    session.setReadOnly()

    return session
  }

  private fun createArtifactTypeRegistry(
      session: RepositorySystemSession,
      configuration: MavenResolverConfiguration,
  ): ArtifactTypeRegistry {
    // The overlay adds the configured types on top of the session's default registry; lookups for
    // ids that are not configured fall back to the defaults.
    val typeRegistry = OverlayArtifactTypeRegistry(session.artifactTypeRegistry)
    // The debug level is read once, not once per artifact type.
    val debug = log.isDebugEnabled
    configuration.artifactTypes.map { it.create() }.forEach {
      if (debug) {
        log.debug {
          "Add artifact-type: packaging=${it.id}" +
              ", extension=${it.extension}" +
              ", classifier=${if (MoreStrings.blankToNull(it.classifier) == null) "<blank>" else it.classifier}" +
              ", properties=${it.properties}"
        }
      }
      typeRegistry.add(it)
    }

    return typeRegistry
  }

  fun createSession(): RepositorySystemSession {
    return createSession(getRepositorySystem(), repositoryDirectory)
  }

  companion object {
    private val log = KotlinLogging.logger { }
  }
}
