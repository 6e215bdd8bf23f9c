package com.telralix.cat.bomxray.container.truezip

import de.schlichtherle.truezip.file.TArchiveDetector
import de.schlichtherle.truezip.file.TFile
import de.schlichtherle.truezip.file.TVFS
import de.schlichtherle.truezip.fs.FsSyncException
import mu.KotlinLogging
import java.io.File
import java.nio.file.Paths

/**
 * Helper operations over [TFile].
 */
object TFileHelper {

  private val log = KotlinLogging.logger {}

  /**
   * Return a relative path for the given file to a parent directory.
   */
  @JvmStatic
  fun relativePath(directory: TFile, file: TFile): String {
    // resolve relative paths using java.nio
    return Paths.get(directory.path).relativize(Paths.get(file.path)).toString()
  }

  @JvmStatic
  fun unmount(file: TFile) {
    log.trace { "Unmount: $file" }
    try {
      // Sync failures are logged and swallowed, so closing never throws.
      TVFS.umount(file)
    }
    catch (e: FsSyncException) {
      log.error(e) { "Failed to unmount: $file" }
    }
  }

  @JvmStatic
  fun unmount() {
    log.trace("Unmount")
    try {
      // Unmounts every archive mounted in the TrueZIP virtual file system.
      TVFS.umount()
    }
    catch (e: FsSyncException) {
      log.error("Failed to unmount", e)
    }
  }

  fun byteSize(file: TFile): Long {
    val parent = file.enclArchive
    // A null enclosing archive means the file lies outside any archive.
    if (null == parent) {
      // file system
      return File(file.path).length()
    }
    else {
      // zip container
      val innerArchive = file.innerArchive
      if (null != innerArchive) {
        // zip file
        return TFile(file.parentFile, file.name, TArchiveDetector.NULL).length()
      }
      else {
        // zip entry
        return file.file.length()
      }
    }
  }
}
