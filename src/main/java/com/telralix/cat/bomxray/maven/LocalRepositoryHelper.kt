/*
 * Reads and writes files under a base directory, addressed by repository-relative paths. Both
 * store overloads and openStream resolve the path through file(). That method rejects paths that
 * climb out of the base and, for writes, creates the parent directories first. Writes replace any
 * existing file content.
 */
package com.telralix.cat.bomxray.maven

import com.telralix.cat.bomxray.common.file.FileHelper
import mu.KotlinLogging
import java.io.File
import java.io.InputStream
import java.io.Reader
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.UUID
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream

/**
 * Small helper for populate local repository layout.
 */
class LocalRepositoryHelper(private val directory: File) {
  companion object {
    private val log = KotlinLogging.logger {}
  }

  // used to help detect directory traversal
  private val traversalToken = UUID.randomUUID().toString()

  fun store(path: String, content: InputStream) {
    log.trace { "Store: $path" }
    val file = file(directory, path, true)
    // TRUNCATE_EXISTING drops old bytes when the new content is shorter. Only the output stream is
    // closed here; the caller still owns content.
    file.toPath().outputStream(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use {
      content.copyTo(it)
    }
  }

  fun store(path: String, content: Reader) {
    log.trace { "Store: $path" }
    val file = file(directory, path, true)
    // Without a charset argument, Files.newBufferedWriter encodes as UTF-8.
    Files.newBufferedWriter(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING).use {
      content.copyTo(it)
    }
  }

  fun openStream(path: String): InputStream {
    log.trace { "Open-stream: $path" }
    val file = file(directory, path, false)
    // The caller must close the returned stream. A missing file makes this throw rather than
    // return an empty stream.
    return file.toPath().inputStream(StandardOpenOption.READ)
  }

  /**
   * Simple helper to prevent de-reference outside of base directory.
   */
  private fun file(baseDir: File, path: String, create: Boolean): File {
    // prevent directory traversal
    if (!Paths.get(traversalToken, path).normalize().startsWith(traversalToken)) {
      // The path is joined onto a random token and normalized. If it no longer starts with the
      // token, it would climb above the base directory. For example, "a/../../x" normalizes to
      // "../x" and is rejected.
      throw IllegalStateException("Directory traversal detected: $path")
    }
    val file = File(baseDir, path)
    if (create) {
      FileHelper.createDirectories(file.parentFile.toPath())
    }
    return file
  }
}
