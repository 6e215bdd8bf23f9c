/*
 * Matches known vulnerable method signatures against the methods reached in a generated call flow
 * and reports the reachable ones. buildVulnerabilitySignatureAnalysis turns the call flow's
 * methods into a set once. It converts each component signature's function descriptor into a
 * workspace method signature for lookup, and copies each hit into a SignatureDTO with a single
 * trace. The result always carries the analyzer name, runtime version and the metrics collected
 * during extraction, even when no components are supplied.
 */
package com.telralix.insight.scanner.call.flow.analyzer.bomxray;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.cat.bomxray.embedded.BomXrayRuntime;
import com.telralix.cat.bomxray.java.callflow2.Callflow2;
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodKt;
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethodSignature;
import com.telralix.clm.dto.model.signature.ComponentWithSignatures;
import com.telralix.clm.dto.model.signature.ComponentWithSignaturesList;
import com.telralix.clm.dto.model.signature.FunctionSignature;
import com.telralix.clm.dto.model.signature.Signature;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO.AnalyzerDTO;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO.MetricsDTO;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO.SignatureDTO;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO.TraceDTO;
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowGraphHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kotlin.sequences.SequencesKt;

import org.slf4j.Logger;

/**
 * Bom-Xray based application call-flow graph handler for vulnerability signature analysis.
 *
 */
public class BomXrayHandler implements CallFlowGraphHandler<Callflow2> {

  /**
   * Reported as the analyzer name in every result.
   */
  @VisibleForTesting
  static final String ANALYZER_NAME = "Bom-Xray";


  private final Logger log;

  private final BomXrayRuntime bomxray;

  /**
   * The call flow whose reached methods decide which signatures count as callable.
   */
  private final Callflow2 callflow;

  private final MetricsDTO metricsDTO;


  public BomXrayHandler(
      final Logger log,
      final BomXrayRuntime bomxray,
      final Callflow2 callflow,
      final MetricsDTO metricsDTO)
  {
    this.log = Objects.requireNonNull(log);
    this.bomxray = Objects.requireNonNull(bomxray);
    this.callflow = Objects.requireNonNull(callflow);
    this.metricsDTO = Objects.requireNonNull(metricsDTO);
  }


  /**
   * A null or empty component list yields an empty signature list rather than an error. Each
   * matching signature is added once per occurrence, so a signature listed under two components
   * appears twice; e.g. components with 3 and 2 signatures, one of them reached, give one
   * SignatureDTO.
   */
  @Override
  public VulnerabilitySignatureAnalysisDTO buildVulnerabilitySignatureAnalysis(
      final ComponentWithSignaturesList vulnerableComponentWithSignaturesList)
  {
    boolean debug = log.isDebugEnabled();

    List<SignatureDTO> callableVulnerableMethods = new ArrayList<>();

    List<ComponentWithSignatures> components = vulnerableComponentWithSignaturesList.getComponents();
    if (components == null || components.isEmpty()) {
      log.info("No vulnerable components found");
    }
    else {
      log.info("Detecting callable vulnerable methods from {} vulnerable components", components.size());
      // Building the set once turns each signature check into a hash lookup instead of a pass over
      // the whole sequence.
      Set<WorkspaceMethodSignature> reachedMethods = SequencesKt.toSet(getCallFlowGraph().getMethods());

      for (ComponentWithSignatures component : components) {
        if (debug) {
          log.debug("Vulnerable component: {}, {} vulnerable method signatures",
              component.getPackageUrl(), component.getSignatures().size());
        }

        for (Signature signature : component.getSignatures()) {
          // A hit needs the converted descriptor to equal a signature the call flow actually
          // reached.
          boolean found = reachedMethods.contains(convert(signature.getFunctionSignature()));
          if (debug) {
            log.debug("Vulnerable method signature: {}{}",
                signature.getFunctionSignature().getFunctionDescriptor(),
                (found ? " FOUND" : "")
            );
          }
          if (found) {
            callableVulnerableMethods.add(convert(signature));
          }
        }
      }

      if (callableVulnerableMethods.isEmpty()) {
        log.info("No callable vulnerable methods found");
      }
      else {
        log.info("Found {} callable vulnerable methods", callableVulnerableMethods.size());
      }
    }

    VulnerabilitySignatureAnalysisDTO result = new VulnerabilitySignatureAnalysisDTO();
    result.analyzer = new AnalyzerDTO();
    result.analyzer.name = ANALYZER_NAME;
    // The version comes from the runtime the extractor used, which ties the report to that
    // runtime.
    result.analyzer.version = bomxray.getVersion();
    result.signatures = callableVulnerableMethods;
    result.metricsDTO = metricsDTO;
    return result;
  }


  @VisibleForTesting
  Callflow2 getCallFlowGraph() {
    return callflow;
  }


  /**
   * Parses the function descriptor into the workspace signature form so it can be compared with
   * reached methods.
   */
  private WorkspaceMethodSignature convert(final FunctionSignature signature) {
    return WorkspaceMethodKt.getMethodSignature(signature.getFunctionDescriptor());
  }

  /**
   * Copies the anchor and wraps the descriptor and parameters in an immutable single-element trace
   * list.
   */
  private static SignatureDTO convert(final Signature signature)
  {
    SignatureDTO result = new SignatureDTO();

    result.anchor = signature.getAnchor();

    TraceDTO trace = new TraceDTO();
    trace.functionDescriptor = signature.getFunctionSignature().getFunctionDescriptor();
    trace.functionParameters = signature.getFunctionSignature().getFunctionParameters();

    result.traces = Collections.singletonList(trace);

    return result;
  }
}
