/*
 * Supplies the resolver's services through a DefaultServiceLocator from the Maven utilities, with
 * the basic repository connector plus the file and HTTP transporters registered. Both lookup
 * methods pass straight through to that delegate.
 */
package com.telralix.cat.bomxray.maven

import mu.KotlinLogging
import org.apache.maven.repository.internal.MavenRepositorySystemUtils
import org.eclipse.aether.connector.basic.BasicRepositoryConnectorFactory
import org.eclipse.aether.impl.DefaultServiceLocator
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory
import org.eclipse.aether.spi.connector.transport.TransporterFactory
import org.eclipse.aether.spi.locator.ServiceLocator
import org.eclipse.aether.transport.file.FileTransporterFactory
import org.eclipse.aether.transport.http.HttpTransporterFactory

/**
 * Custom service-locator implementation for use with [org.eclipse.aether]
 */
class MavenServiceLocator : ServiceLocator {
  /**
   * The delegate is built and configured once per locator, before any lookup can run.
   */
  private val delegate: DefaultServiceLocator = MavenRepositorySystemUtils.newServiceLocator().apply {
    addService(RepositoryConnectorFactory::class.java, BasicRepositoryConnectorFactory::class.java)
    addService(TransporterFactory::class.java, FileTransporterFactory::class.java)
    addService(TransporterFactory::class.java, HttpTransporterFactory::class.java)

    // When a service cannot be created, the failure is logged with its cause and the requested
    // type and implementation. The lookup itself then returns null or leaves that implementation
    // out.
    setErrorHandler(object : DefaultServiceLocator.ErrorHandler() {
      override fun serviceCreationFailed(type: Class<*>?, impl: Class<*>?, cause: Throwable) {
        log.error(cause) { "Service creation failed for $type with implementation $impl" }
      }
    })
  }

  override fun <T : Any> getService(type: Class<T>): T? {
    return delegate.getService(type)
  }

  override fun <T : Any> getServices(type: Class<T>): List<T> {
    return delegate.getServices(type)
  }

  companion object {
    private val log = KotlinLogging.logger {}
  }
}
