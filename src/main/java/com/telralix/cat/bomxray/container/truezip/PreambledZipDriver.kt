package com.telralix.cat.bomxray.container.truezip

import de.schlichtherle.truezip.fs.archive.zip.ZipDriver
import de.schlichtherle.truezip.socket.sl.IOPoolLocator

/**
 * Custom ZIP driver that is always preambled.
 */
object PreambledZipDriver : ZipDriver(IOPoolLocator.SINGLETON) {
  /**
   * Lets archives with bytes before the ZIP data, such as executables, be read.
   */
  override fun getPreambled() = true
}
