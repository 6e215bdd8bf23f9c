/*
 * Builds a Bom-Xray call flow for the configured scan targets in three steps. buildCallFlowGraph
 * creates a workspace from the target files that exist, discovers entry points with a strategy
 * chosen by whether application namespaces are configured, then has the runtime's factory generate
 * the call flow with the configured algorithm and thread limit. Elapsed time, temp-directory free
 * space before and after, and container statistics are gathered into metrics. The call flow,
 * runtime and metrics are handed to a BomXrayHandler for signature analysis.
 */
package com.telralix.insight.scanner.call.flow.analyzer.bomxray;

import com.telralix.cat.bomxray.container.truezip.TFileContainer;
import com.telralix.cat.bomxray.embedded.BomXrayRuntime;
import com.telralix.cat.bomxray.java.callflow2.Callflow2;
import com.telralix.cat.bomxray.java.callflow2.Callflow2Factory;
import com.telralix.cat.bomxray.java.callflow2.entrypoint.ConcreteEntrypointStrategy;
import com.telralix.cat.bomxray.java.callflow2.entrypoint.JavaMainEntrypointStrategy;
import com.telralix.cat.bomxray.java.callflow2.entrypoint.NamespaceEntrypointStrategy;
import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2;
import com.telralix.cat.bomxray.java.callflow2.workspace2.Workspace2Builder;
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceContainer;
import com.telralix.cat.bomxray.java.callflow2.workspace2.WorkspaceMethod;
import com.telralix.clm.dto.model.signature.VulnerabilitySignatureAnalysisDTO.MetricsDTO;
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowGraphBuildException;
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowGraphExtractor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kotlin.sequences.SequencesKt;

import org.slf4j.Logger;

/**
 * Bom-Xray based application call-flow graph extractor.
 *
 */
public class BomXrayExtractor implements CallFlowGraphExtractor {

  private final Logger log;

  private final BomXrayRuntime bomxray;

  private final BomXrayConfiguration config;


  public BomXrayExtractor(
      final Logger log,
      final BomXrayRuntime bomxray,
      final BomXrayConfiguration config)
  {
    this.log = Objects.requireNonNull(log);
    this.bomxray = Objects.requireNonNull(bomxray);
    this.config = Objects.requireNonNull(config);
  }


  /**
   * Entry-point and call-flow failures surface as CallFlowGraphBuildException with the cause
   * attached; workspace creation may throw either that or IOException.
   */
  @Override
  public BomXrayHandler buildCallFlowGraph() throws IOException, CallFlowGraphBuildException {

    long start = System.currentTimeMillis();
    // Free temp space is sampled before any work, so the metrics can show how much the analysis
    // used there.
    long bytesOfAvailableDiskSpaceInTempBefore = new File(System.getProperty("java.io.tmpdir")).getUsableSpace();

    Workspace2 workspace = createWorkspace();
    log.info("Workspace created; {} classes", workspace.getClassCount());

    Set<WorkspaceMethod> entryPoints;
    try {
      entryPoints = discoverEntryPoints(workspace);
    }
    catch (Exception e) {
      throw new CallFlowGraphBuildException("Failed to discover entry-points", e);
    }
    // An empty set is only logged; generation still runs with no entry points.
    if (entryPoints.isEmpty()) {
      log.warn("No entry-points have been discovered");
    }
    else {
      log.info("Discovered {} entry-points", entryPoints.size());
      if (log.isDebugEnabled()) {
        for (WorkspaceMethod method : entryPoints) {
          log.debug("  {}", method);
        }
      }
    }

    Callflow2 callflow;
    try {
      log.info("Generating callflow; algorithm: {}", config.getAlgorithm());
      Callflow2Factory factory = bomxray.getCallflowFactory();
      // The same thread limit used when building the workspace caps call-flow generation.
      factory.setConcurrencyLimit(config.getThreadCount());
      callflow = factory.create(config.getAlgorithm(), workspace, entryPoints);
    }
    catch (Exception e) {
      throw new CallFlowGraphBuildException("Failed to generate callflow", e);
    }
    // Counting walks the whole method sequence, so it runs only when info logging is on and the
    // sequence is non-null.
    if (log.isInfoEnabled() && callflow.getMethods() != null) {
      log.info("Callflow generated; {} methods", SequencesKt.count(callflow.getMethods()));
    }

    // The time is taken before metrics are computed, so it covers only workspace, entry-point and
    // call-flow work.
    long finish = System.currentTimeMillis();
    long timeElapsed = finish - start;
    MetricsDTO metricsDTO = calculateCallflowAnalysisMetrics(bytesOfAvailableDiskSpaceInTempBefore, workspace);

    metricsDTO.millisecondsOfRuntime = timeElapsed;

    return new BomXrayHandler(log, bomxray, callflow, metricsDTO);
  }



  /**
   * Combines host facts, the caller's pre-run temp reading, a fresh post-run reading and totals
   * over every workspace container; e.g. two containers of 10 and 5 classes give 2 containers and
   * 15 class files.
   */
  private MetricsDTO calculateCallflowAnalysisMetrics(long bytesOfAvailableDiskSpaceInTempBefore, Workspace2 workspace) {
    long numberOfContainers = 0;
    long numberOfClassFiles = 0;
    long numberOfBytesOfContainers = 0;
    for (WorkspaceContainer container : SequencesKt.toList(workspace.containers(c->true))) {
      numberOfContainers++;
      numberOfClassFiles += container.getClassCount();
      numberOfBytesOfContainers += container.getByteSize();
    }

    MetricsDTO result = new MetricsDTO();
    result.numberOfProcessors = Runtime.getRuntime().availableProcessors();
    result.bytesOfMaxHeapSize = Runtime.getRuntime().maxMemory();

    result.bytesOfAvailableDiskSpaceInTempBefore = bytesOfAvailableDiskSpaceInTempBefore;
    result.bytesOfAvailableDiskSpaceInTempAfter = new File(System.getProperty("java.io.tmpdir")).getUsableSpace();

    result.numberOfContainers = numberOfContainers;
    result.bytesOfContainers = numberOfBytesOfContainers;
    result.numberOfClassFiles = numberOfClassFiles;
    return result;
  }


  /**
   * Missing scan targets are skipped with a warning, so a run where none exist still builds a
   * workspace with no containers.
   */
  private Workspace2 createWorkspace() throws IOException, CallFlowGraphBuildException {
    try {
      log.info("Creating workspace for call-flow analysis");
      Workspace2Builder builder = bomxray.createWorkspace2Builder();
      log.info("Thread-count: {}", config.getThreadCount());
      builder.setConcurrencyLimit(config.getThreadCount());
      log.info("Adding {} scan targets", config.getScanTargets()
          .size());
      for (String filename : config.getScanTargets()) {
        File file = new File(filename).getCanonicalFile();
        if (file.exists()) {
          builder.container(new TFileContainer(file));
        }
        else {
          log.warn("Missing file; ignoring: {}", file);
        }
      }
      return builder.build();
    }
    catch (IOException e) {
      throw new IOException("Failed to create workspace", e);
    }
    catch (Exception e) {
      throw new CallFlowGraphBuildException("Failed to create workspace", e);
    }
  }

  /**
   * With no application namespaces, JavaMainEntrypointStrategy is used; otherwise
   * ConcreteEntrypointStrategy is used. Either one receives the namespace list, even an empty one,
   * before it creates entry points from the workspace.
   */
  private Set<WorkspaceMethod> discoverEntryPoints(final Workspace2 workspace) {
    log.info("Discovering entry-points");
    NamespaceEntrypointStrategy strategy;

    List<String> namespaces = config.getApplicationNamespaces();
    if (namespaces.isEmpty()) {
      strategy = new JavaMainEntrypointStrategy();
    }
    else {
      strategy = new ConcreteEntrypointStrategy();
    }

    strategy.setNamespaces(namespaces);

    return strategy.create(workspace);
  }
}
