package com.telralix.insight.scanner.call.flow.analyzer;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Call-flow analysis configuration, given by the scanner.
 *
 */
public interface CallFlowAnalysisConfig {

  /**
   * Returns the named property, or null for the default.
   */
  @Nullable
  String getProperty(String name);

  /**
   * File system paths of the archives and directories to scan.
   */
  List<String> getScanTargets();

  /**
   * Package prefixes or regular expressions of the application; empty selects the main methods as entry-points.
   */
  List<String> getApplicationNamespaces();
}
