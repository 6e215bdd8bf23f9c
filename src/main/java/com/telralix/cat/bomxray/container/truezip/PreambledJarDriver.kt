package com.telralix.cat.bomxray.container.truezip

import de.schlichtherle.truezip.fs.archive.zip.JarDriver
import de.schlichtherle.truezip.socket.sl.IOPoolLocator

/**
 * Custom JAR driver that is always preambled.
 */
object PreambledJarDriver : JarDriver(IOPoolLocator.SINGLETON) {
  /**
   * Lets archives with bytes before the ZIP data, such as executables, be read.
   */
  override fun getPreambled() = true
}
