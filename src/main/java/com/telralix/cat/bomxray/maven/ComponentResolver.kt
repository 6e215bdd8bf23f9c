package com.telralix.cat.bomxray.maven

import com.telralix.cat.bomxray.common.PackageUrlHelper
import com.telralix.cat.bomxray.common.io.PrintBuffer
import mu.KotlinLogging
import org.eclipse.aether.artifact.Artifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.DependencyFilter
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactDescriptorResult
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResult
import org.eclipse.aether.collection.CollectResult
import org.eclipse.aether.util.graph.visitor.FilteringDependencyVisitor
import org.eclipse.aether.util.graph.visitor.PathRecordingDependencyVisitor

/**
 * Resolve components.
 */
class ComponentResolver(
    private val configuration: ComponentResolverConfiguration,
    private val maven: MavenResolver,
) {
    /**
     * The session and the remote repositories are created once per resolver and shared by every
     * resolve() call.
     */
    private val session = maven.createSession()
    private val remoteRepositories = maven.createRemoteRepositories()

    companion object {
        private val log = KotlinLogging.logger {}
    }

    data class Request(
        var artifact: Artifact,
        var transitive: Boolean = false,
    )

    data class Result(
        // Build descriptor (read from artifact)
        var descriptorResult: ArtifactDescriptorResult,

        // Dependency graph
        var collectResult: CollectResult,

        // Resolved artifacts (paths)
        var artifactResults: List<ArtifactResult>,

        // Collected components with path information
        var components: List<ResolvedComponent>,
    )

    fun resolve(request: Request): Result {
        log.debug { "Resolve: $request" }

        val artifact = request.artifact
        log.debug { "Artifact: $artifact" }

        log.debug { "Transitive: ${request.transitive}" }

        //
        // Read artifact descriptor
        //

        log.debug { "Reading descriptor: $artifact" }

        val descriptorRequest = ArtifactDescriptorRequest()
            .setArtifact(artifact)
            .setRepositories(remoteRepositories)
        val descriptorResult = maven.getRepositorySystem()!!.readArtifactDescriptor(session, descriptorRequest)

        // There may be exceptions, note them, but don't fail
        if (descriptorResult.exceptions.isNotEmpty()) {
            log.warn { "${descriptorResult.exceptions.size} exceptions detected:" }
            descriptorResult.exceptions.forEach { exception ->
                // These will typically contain lots of useful information, but late
                // so don't bother logging the exception on this entry
                log.warn { "  $exception" }
            }
        }

        //
        // Construct repository collection, using repositories from the descriptor result
        //

        val resolveRepositories = if (configuration.ignoreArtifactDescriptorRepositories) {
            remoteRepositories
        } else {
            // Configured repositories come first in the list, followed by any repositories
            // declared in the artifact's descriptor.
            remoteRepositories + descriptorResult.repositories
        }

        /**
         * Guarded so the lists are not walked at all when debug logging is off.
         */
        if (log.isDebugEnabled) {
            log.debug { "${resolveRepositories.size} repositories:" }
            resolveRepositories.forEach { log.debug { "  $it" } }

            if (descriptorResult.dependencies.isNotEmpty()) {
                log.debug { "${descriptorResult.dependencies.size} dependencies:" }
                descriptorResult.dependencies.forEach { log.debug { "  $it" } }
            }

            if (descriptorResult.managedDependencies.isNotEmpty()) {
                log.debug { "${descriptorResult.managedDependencies.size} managed-dependencies:" }
                descriptorResult.managedDependencies.forEach { log.debug { "  $it" } }
            }
        }

        //
        // Collect dependencies, using dependencies and managed-dependencies from the descriptor result.
        //

        log.debug { "Collecting ${if (request.transitive) "transitive " else ""}dependencies: ${descriptorResult.artifact}" }

        // Aether will automatically resolve remaining dependencies
        val collectRequest = CollectRequest()
            .setRootArtifact(descriptorResult.artifact)
            .setDependencies(if (request.transitive) descriptorResult.dependencies else null)
            .setManagedDependencies(descriptorResult.managedDependencies)
            .setRepositories(resolveRepositories)

        val collectResult = maven.getRepositorySystem()!!.collectDependencies(session, collectRequest)

        // There may be exceptions, note them, but don't fail
        if (collectResult.exceptions.isNotEmpty()) {
            log.warn { "${collectResult.exceptions.size} exceptions detected:" }
            collectResult.exceptions.forEach { exception ->
                // These will typically contain lots of useful information, but late
                // so don't bother logging the exception on this entry
                log.warn { "  $exception" }
            }
        }

        // There may be cycles, note them, but don't fail
        if (collectResult.cycles.isNotEmpty()) {
            log.warn { "${collectResult.cycles.size} cycles detected:" }
            collectResult.cycles.forEach { log.warn { "  $it" } }
        }

        //
        // Download the actual artifacts
        //

        if (log.isTraceEnabled) {
            // There is a "toString()" handler on DependencyNode, but it does not provide the full details
            val buff = PrintBuffer()
            // Only built at trace level, because dumping walks the whole graph into a buffer.
            collectResult.root.accept(DependencyGraphDumper(buff))
            log.trace { "Dependency graph:\n${buff.toString().trim()}" }
        }

        /**
         * The root node has no dependency, so it is always accepted. Any other node is kept only
         * when its scope is in allowedScopes, so an empty set admits the root alone.
         */
        val filter = DependencyFilter { node, parents ->
            if (node.dependency != null) {
                configuration.allowedScopes.contains(node.dependency.scope)
            } else {
                true
            }
        }

        /**
         * With false, recording carries on below a matching node, so a match nested under another
         * match still gets its own path.
         */
        val pathRecorder = PathRecordingDependencyVisitor(filter, false)
        collectResult.root.accept(pathRecorder)

        val uniqueRecorder = UniqueDependencyVisitor()
        /**
         * Uses the same filter as the path recorder, so the download list covers the same scopes
         * as the reported components.
         */
        collectResult.root.accept(FilteringDependencyVisitor(uniqueRecorder, filter))

        val artifactRequests: List<ArtifactRequest> = uniqueRecorder.getNodes().map { node ->
            log.debug { "Dependency node: $node" }
            // A node that carries no repositories of its own falls back to the full list built
            // above.
            ArtifactRequest(node.artifact, node.repositories.ifEmpty { resolveRepositories }, node.requestContext)
        }

        log.debug { "Downloading ${artifactRequests.size} artifacts" }
        if (log.isDebugEnabled) {
            log.debug { "${artifactRequests.size} artifact requests:" }
            artifactRequests.forEach { log.debug { "  $it" } }
        }

        /**
         * Unlike the descriptor and collection steps, an artifact that cannot be downloaded makes
         * this call throw ArtifactResolutionException, so resolve() fails instead of returning a
         * partial result.
         */
        val artifactResults = maven.getRepositorySystem()!!.resolveArtifacts(session, artifactRequests)
        if (log.isDebugEnabled) {
            log.debug { "${artifactResults.size} artifact results:" }
            artifactResults.forEach { log.debug { "  ${PackageUrlHelper.artifactToPackageUrl(it.artifact)}: ${ArtifactStatus.of(it)}" } }
        }

        //
        // Resolve paths into components
        //

        val components = pathRecorder.paths.map { nodes ->
            log.debug { "Resolved: $nodes" }
            // One component per recorded path: an artifact reached through two different parents
            // yields two components.
            ResolvedComponent(nodes)
        }

        return Result(descriptorResult, collectResult, artifactResults, components)
    }
}
