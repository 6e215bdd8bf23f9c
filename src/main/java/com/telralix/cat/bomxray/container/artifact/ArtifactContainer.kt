/*
 * Wraps a resolved Maven artifact's file as a TFileContainer and gives it package URL coordinates
 * built from the artifact's group, artifact id, version, extension and classifier. Its id and
 * string form are both derived from those coordinates.
 */
package com.telralix.cat.bomxray.container.artifact

import com.telralix.cat.bomxray.common.PackageUrlHelper
import com.telralix.cat.bomxray.common.text.ToStringBuilder
import com.telralix.cat.bomxray.container.Container
import com.telralix.cat.bomxray.container.truezip.TFileContainer
import org.eclipse.aether.artifact.Artifact
import org.sonatype.goodies.packageurl.PackageUrl

/**
 * A [TFileContainer] for Maven artifacts.
 *
 */
class ArtifactContainer(
    val artifact: Artifact,
) : TFileContainer(artifact.file), Container.HasCoordinates {

    override val coordinates: PackageUrl = PackageUrlHelper.maven(
        artifact.groupId,
        artifact.artifactId,
        artifact.version,
        artifact.extension,
        artifact.classifier,
    )

    /**
     * The id is the prefix, a colon, then the coordinates' string form, so artifacts with equal
     * coordinates share an id whatever file backs them.
     */
    override val id: String = "$ID_PREFIX:$coordinates"

    override fun toString(): String = ToStringBuilder.create(this::class)
        .add(coordinates)
        .add(file.path)
        .build()

    companion object {
        const val ID_PREFIX = "artifact"
    }
}
