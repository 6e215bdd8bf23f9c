/*
 * Declares the contract for building an application call-flow graph, and a factory method that
 * wires the Bom-Xray extractor from a logger and analysis configuration.
 */
package com.telralix.insight.scanner.call.flow.analyzer;

import com.telralix.cat.bomxray.embedded.BomXrayRuntime;
import com.telralix.insight.scanner.call.flow.analyzer.bomxray.BomXrayConfiguration;
import com.telralix.insight.scanner.call.flow.analyzer.bomxray.BomXrayExtractor;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Application call-flow graph extractor.
 *
 */
public interface CallFlowGraphExtractor {

  CallFlowGraphHandler<?> buildCallFlowGraph() throws IOException, CallFlowGraphBuildException;

  static CallFlowGraphExtractor newInstance(
      final Logger log, final CallFlowAnalysisConfig config)
  {
    // Each call creates a fresh runtime and configuration, so bad ThreadCount or Algorithm
    // properties fail here with IllegalArgumentException.
    return new BomXrayExtractor(log, new BomXrayRuntime(), new BomXrayConfiguration(config));
  }
}
