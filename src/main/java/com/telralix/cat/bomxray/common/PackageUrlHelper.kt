/*
 * Builds Maven package URLs. The extension becomes a type qualifier only when it is non-blank and
 * not jar, and a non-blank classifier becomes a classifier qualifier. An artifact with extension
 * pom gets type=pom, while a plain jar gets neither qualifier.
 */
package com.telralix.cat.bomxray.common

import org.eclipse.aether.artifact.Artifact
import org.sonatype.goodies.packageurl.PackageUrl

object PackageUrlHelper {
    fun maven(groupId: String, artifactId: String, version: String?, extension: String?, classifier: String?): PackageUrl =
        PackageUrl.builder().type("maven").namespace(groupId).name(artifactId).version(version).apply {
            if (!extension.isNullOrBlank() && extension != "jar") qualifier("type", extension)
            if (!classifier.isNullOrBlank()) qualifier("classifier", classifier)
        }.build()

    fun artifactToPackageUrl(artifact: Artifact): PackageUrl =
        maven(artifact.groupId, artifact.artifactId, artifact.version, artifact.extension, artifact.classifier)
}
