/*
 * Holds the Maven resolver's options: local repository, URL lists, snapshot policies, a cache
 * spec, listener log levels, extra properties and custom artifact types. The nested enums carry
 * the string constants of Aether's RepositoryPolicy, so options are named by enum while Aether
 * receives its own values.
 */
package com.telralix.cat.bomxray.maven

import com.google.common.cache.CacheBuilderSpec
import com.telralix.cat.bomxray.common.log.Level
import java.io.File
import java.net.URI
import org.eclipse.aether.artifact.ArtifactType
import org.eclipse.aether.artifact.DefaultArtifactType
import org.eclipse.aether.repository.RepositoryPolicy

/**
 * Configuration for [MavenResolver].
 */
class MavenResolverConfiguration {
  var repositoryDirectory: File? = null
  var allowlist: Collection<URI> = emptyList()
  var urls: Collection<URI> = emptyList()
  var snapshotsEnabled = false
  var snapshotUpdatePolicy = UpdatePolicy.NEVER
  var snapshotChecksumPolicy = ChecksumPolicy.WARN
  /**
   * Uses Guava's CacheBuilderSpec syntax, here capping the cache at 1000 entries.
   */
  var repositoryCache: CacheBuilderSpec = CacheBuilderSpec.parse("maximumSize=1000")
  var ignoreArtifactDescriptorRepositories = false
  var transferListenerLevel = Level.TRACE
  var repositoryListenerLevel = Level.TRACE
  var systemProperties: Map<String, String> = emptyMap()
  var sessionProperties: Map<String, Any> = emptyMap()
  var artifactTypes: List<ArtifactTypeConfiguration> = emptyList()

  enum class UpdatePolicy(val value: String) {
    NEVER(RepositoryPolicy.UPDATE_POLICY_NEVER),
    ALWAYS(RepositoryPolicy.UPDATE_POLICY_ALWAYS),
    DAILY(RepositoryPolicy.UPDATE_POLICY_DAILY),
  }

  enum class ChecksumPolicy(val value: String) {
    FAIL(RepositoryPolicy.CHECKSUM_POLICY_FAIL),
    WARN(RepositoryPolicy.CHECKSUM_POLICY_WARN),
    IGNORE(RepositoryPolicy.CHECKSUM_POLICY_IGNORE),
  }

  /**
   * Only the id is required: id `zip` gives extension `zip`, no classifier, language `none` and
   * both flags false.
   */
  data class ArtifactTypeConfiguration(
      val id: String,
      val extension: String = id,
      val classifier: String = "",
      val language: String = "none",
      val constitutesBuildPath: Boolean = false,
      val includesDependencies: Boolean = false,
  ) {
    /**
     * Passes the fields in DefaultArtifactType's constructor order: id, extension, classifier,
     * language, build path, dependencies.
     */
    fun create(): ArtifactType =
        DefaultArtifactType(id, extension, classifier, language, constitutesBuildPath, includesDependencies)
  }
}
