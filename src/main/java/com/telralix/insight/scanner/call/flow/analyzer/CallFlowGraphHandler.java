package com.telralix.insight.scanner.call.flow.analyzer;

import com.telralix.clm.dto.model.signature.ComponentWithSignaturesList;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO;

/**
 * Application call-flow graph handler.
 *
 * @param <T> the call-flow graph type of the backend
 */
public interface CallFlowGraphHandler<T> {

  VulnerabilitySignatureAnalysisDTO buildVulnerabilitySignatureAnalysis(ComponentWithSignaturesList list);
}
