package com.telralix.insight.scanner.call.flow.analyzer;

/**
 * Failure to build the call-flow graph.
 *
 */
public class CallFlowGraphBuildException extends Exception {

  public CallFlowGraphBuildException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
