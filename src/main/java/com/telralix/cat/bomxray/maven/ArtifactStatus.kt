/*
 * Maps an Aether ArtifactResult to a status, checking resolved before missing; anything else
 * counts as FAILED.
 */
package com.telralix.cat.bomxray.maven

import org.eclipse.aether.resolution.ArtifactResult

/**
 * Outcome of resolving an artifact.
 */
enum class ArtifactStatus {
  RESOLVED,
  MISSING,
  FAILED;

  companion object {
    fun of(result: ArtifactResult): ArtifactStatus = when {
      result.isResolved -> RESOLVED
      result.isMissing -> MISSING
      else -> FAILED
    }
  }
}
