/*
 * Holds resolver options; by default only compile and runtime scopes are allowed and artifact
 * descriptor repositories are not ignored.
 */
package com.telralix.cat.bomxray.maven

import org.eclipse.aether.util.artifact.JavaScopes

/**
 * Configuration for [ComponentResolver].
 */
class ComponentResolverConfiguration {
  var ignoreArtifactDescriptorRepositories = false
  var allowedScopes: Collection<String> = setOf(JavaScopes.COMPILE, JavaScopes.RUNTIME)
}
