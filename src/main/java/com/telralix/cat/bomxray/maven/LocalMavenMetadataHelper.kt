/*
 * Groups artifacts by groupId:artifactId and writes one maven-metadata-local.xml per group into a
 * local repository layout. writeMetadata buckets the artifacts in a multimap and passes each
 * bucket to writeGroupedMetadata. That method builds the Metadata through createGroupedMetadata,
 * renders it to a string with the Xpp3 writer and hands the text to LocalRepositoryHelper.store at
 * the group's directory path.
 */
package com.telralix.cat.bomxray.maven

import com.google.common.collect.HashMultimap
import java.io.StringWriter
import mu.KotlinLogging
import org.apache.maven.artifact.repository.metadata.Metadata
import org.apache.maven.artifact.repository.metadata.Versioning
import org.apache.maven.artifact.repository.metadata.io.xpp3.MetadataXpp3Writer
import org.eclipse.aether.artifact.Artifact

class LocalMavenMetadataHelper(private val localRepositoryHelper: LocalRepositoryHelper) {
  companion object {
    private val log = KotlinLogging.logger {}
  }

  /**
   * Write maven-metadata-local.xml for each groupId:artifactId of the given artifacts.
   */
  fun writeMetadata(artifacts: Collection<Artifact>) {
    // collect all versions per groupId:artifactId and write out metadata for each group
    log.debug { "Write metadata for ${artifacts.size}" }
    // HashMultimap keeps a set per key, so artifacts equal under equals collapse into one entry.
    val grouped = HashMultimap.create<String, Artifact>()
    artifacts.forEach {
      grouped.put("${it.groupId}:${it.artifactId}", it)
    }
    grouped.asMap().values.forEach {
      writeGroupedMetadata(it)
    }
  }

  private fun writeGroupedMetadata(artifacts: Collection<Artifact>) {
    val metadata = createGroupedMetadata(artifacts)

    val buff = StringWriter()
    MetadataXpp3Writer().write(buff, metadata)
    // For example, group org.example and artifact lib give
    // org/example/lib/maven-metadata-local.xml.
    val path = "${metadata.groupId.replace('.', '/')}/${metadata.artifactId}/maven-metadata-local.xml"
    localRepositoryHelper.store(path, buff.toString().reader())
  }

  fun createGroupedMetadata(artifacts: Collection<Artifact>): Metadata {
    // first() throws on an empty collection, and its coordinates stand for all entries, so callers
    // must pass a non-empty group sharing one groupId:artifactId.
    val basis = artifacts.first()
    // The set removes repeats, so a 1.0 jar and a 1.0 pom list version 1.0 once.
    val versions = artifacts.map { it.version }.toSet()
    log.debug { "Write metadata: ${basis.groupId}:${basis.artifactId} $versions" }
    return createMetadata(basis, versions)
  }

  private fun createMetadata(artifact: Artifact, versions: Set<String>): Metadata {
    return Metadata().apply {
      groupId = artifact.groupId
      artifactId = artifact.artifactId
      versioning = Versioning().apply {
        versions.forEach(::addVersion)
        updateTimestamp()
      }
    }
  }
}
