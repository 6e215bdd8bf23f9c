/*
 * Builds a TrueZIP TArchiveDetector from the drivers found by FsDriverLocator. ZIP and JAR drivers
 * are replaced by the preambled singletons, ODF schemes are dropped, and extra extensions are
 * added. get builds the detector on its first call and returns that same detector afterwards,
 * while each call to create builds a new one.
 */
package com.telralix.cat.bomxray.container.truezip

import de.schlichtherle.truezip.file.TArchiveDetector
import de.schlichtherle.truezip.fs.FsDriver
import de.schlichtherle.truezip.fs.FsScheme
import de.schlichtherle.truezip.fs.archive.zip.JarDriver
import de.schlichtherle.truezip.fs.archive.zip.OdfDriver
import de.schlichtherle.truezip.fs.archive.zip.ReadOnlySfxDriver
import de.schlichtherle.truezip.fs.archive.zip.ZipDriver
import de.schlichtherle.truezip.fs.sl.FsDriverLocator
import mu.KotlinLogging
import org.springframework.stereotype.Component
import javax.inject.Provider

/**
 * Providing customized [TArchiveDetector] instance.
 *
 * - JAR and related types are processed using custom driver instances
 *
 * @see [TFileContainer]
 */
@Component
object TArchiveDetectorFactory : Provider<TArchiveDetector> {

  private val log = KotlinLogging.logger {}

  /**
   * Create customized [TArchiveDetector].
   */
  fun create(): TArchiveDetector {
    val drivers = mutableMapOf<FsScheme, FsDriver>()

    val map: Map<FsScheme, FsDriver> = FsDriverLocator.SINGLETON.get()
    // When a driver matches more than one type, the first matching branch in when decides its
    // mapping. An ODF scheme gets no entry, so files with that extension are not opened as
    // archives.
    map.forEach { (scheme, driver) ->
      when (driver) {
        is OdfDriver -> {
          // skip ODF driver
        }
        is ReadOnlySfxDriver -> {
          drivers[scheme] = driver
        }
        is JarDriver -> {
          drivers[scheme] = PreambledJarDriver
        }
        is ZipDriver -> {
          drivers[scheme] = PreambledZipDriver
        }
        else -> {
          // keep default driver mapping
          drivers[scheme] = driver
        }
      }
    }

    // auto-enroll all JAR types
    val jars = setOf("hpi", "wsr", "har", "sar", "aar", "rar", "mar", "nbm", "esa", "nar", "car")
    // These entries are written after the located drivers, so they replace any driver found for
    // the same extension; for example, "aar" always maps to PreambledJarDriver.
    jars.forEach {
      drivers[FsScheme(it)] = PreambledJarDriver
    }

    // auto-enroll zip files
    val zips = setOf("klib", "whl")
    zips.forEach {
      drivers[FsScheme(it)] = PreambledZipDriver
    }

    // quick log the resolved driver mappings
    if (log.isTraceEnabled) {
      drivers.forEach { (scheme, driver) ->
        log.trace { "$scheme -> $driver" }
      }
    }

    // The provider lambda hands back the same drivers map each time it is asked.
    return TArchiveDetector({ drivers }, null as String?)
  }

  /**
   * Kotlin's lazy runs create only once, on first access, so every get returns one shared
   * detector.
   */
  private val instance: TArchiveDetector by lazy {
    create()
  }

  override fun get(): TArchiveDetector {
    return instance
  }
}
