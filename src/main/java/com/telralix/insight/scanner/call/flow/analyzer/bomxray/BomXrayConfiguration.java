/*
 * Adapts a generic call-flow analysis configuration for Bom-Xray. At construction it reads the
 * optional ThreadCount and Algorithm properties over built-in defaults, and it passes scan targets
 * and application namespaces straight through to the delegate.
 */
package com.telralix.insight.scanner.call.flow.analyzer.bomxray;

import com.telralix.cat.bomxray.java.callflow2.CallflowAlgorithm;
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowAnalysisConfig;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bom-Xray configuration.
 *
 */
public class BomXrayConfiguration {

  private final CallFlowAnalysisConfig delegateConfig;

  /**
   * The default is half the available processors, floored at 1; e.g. 8 processors give 4, and a
   * single processor gives 0, raised to 1.
   */
  private int threadCount =  Math.max(Runtime.getRuntime().availableProcessors() / 2, 1);

  @NotNull
  private CallflowAlgorithm algorithm = CallflowAlgorithm.RTA_PLUS;


  public BomXrayConfiguration(final CallFlowAnalysisConfig delegateConfig) {
    this.delegateConfig = Objects.requireNonNull(delegateConfig);
    // A missing (null) property leaves the default in place.
    parseAndSetThreadCount(delegateConfig.getProperty("ThreadCount"));
    parseAndSetAlgorithm(delegateConfig.getProperty("Algorithm"));
  }


  public int getThreadCount() {
    return threadCount;
  }

  private void parseAndSetThreadCount(@Nullable final String value) {
    if (value != null) {
      // Surrounding whitespace is trimmed; non-numeric text makes parseInt throw
      // NumberFormatException, and values below 1 are rejected.
      int valueInt = Integer.parseInt(value.trim());
      if (valueInt < 1) {
        throw new IllegalArgumentException("Thread-count must be greater than 1");
      }
      this.threadCount = valueInt;
    }
  }

  @NotNull
  public CallflowAlgorithm getAlgorithm() {
    return algorithm;
  }

  private void parseAndSetAlgorithm(@Nullable final String value) {
    if (value != null) {
      try {
        this.algorithm = CallflowAlgorithm.parse(value);
      }
      catch (Exception e) {
        // Any parse failure is rethrown as IllegalArgumentException naming the bad value, without
        // the original cause.
        throw new IllegalArgumentException("Unknown algorithm: " + value);
      }
    }
  }

  public List<String> getScanTargets() {
    return delegateConfig.getScanTargets();
  }

  public List<String> getApplicationNamespaces() {
    return delegateConfig.getApplicationNamespaces();
  }
}
