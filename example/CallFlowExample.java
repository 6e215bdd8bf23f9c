/*
 * Runs a call-flow reachability check from the command line. Arguments before "--" become scan
 * targets, and each argument after it becomes one vulnerable-method signature, with that same
 * string as both anchor and function descriptor. All signatures go into a single component, the
 * analyzer builds a call-flow graph over the targets and checks the component against it, and the
 * result is printed as indented JSON.
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.clm.dto.model.signature.ComponentWithSignatures;
import com.telralix.clm.dto.model.signature.ComponentWithSignaturesList;
import com.telralix.clm.dto.model.signature.FunctionSignature;
import com.telralix.clm.dto.model.signature.Signature;
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowAnalysisConfig;
import com.telralix.insight.scanner.call.flow.analyzer.CallFlowGraphExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Plays the Insight scanner: which of the given vulnerable methods can the application reach?
 *
 * Usage: CallFlowExample APP.jar [more jars or class folders] -- 'owner.name(descriptor)' ...
 * Properties such as -DAlgorithm=CHA or -DThreadCount=2 are handed to the analyzer.
 */
public class CallFlowExample {

  public static void main(final String[] args) throws Exception {
    // The "--" separator is required: without it indexOf gives -1 and subList(0, -1) throws. With
    // "a.jar -- x", the targets are [a.jar] and the descriptors are [x].
    int separator = Arrays.asList(args).indexOf("--");
    List<String> targets = Arrays.asList(args).subList(0, separator);

    List<Signature> signatures = new ArrayList<>();
    for (String descriptor : Arrays.asList(args).subList(separator + 1, args.length)) {
      FunctionSignature function = new FunctionSignature();
      function.setFunctionDescriptor(descriptor);
      Signature signature = new Signature();
      signature.setAnchor(descriptor);
      signature.setFunctionSignature(function);
      signatures.add(signature);
    }
    ComponentWithSignatures component = new ComponentWithSignatures();
    component.setPackageUrl("pkg:maven/example/library@1.0");
    component.setSignatures(signatures);
    ComponentWithSignaturesList components = new ComponentWithSignaturesList();
    components.setComponents(List.of(component));

    // Every property is read from JVM system properties, and the application namespace list is
    // always empty.
    CallFlowAnalysisConfig config = new CallFlowAnalysisConfig() {
      @Override
      public String getProperty(final String name) {
        return System.getProperty(name);
      }

      @Override
      public List<String> getScanTargets() {
        return targets;
      }

      @Override
      public List<String> getApplicationNamespaces() {
        return List.of();
      }
    };

    // The signature analysis is called on what buildCallFlowGraph returns, so the graph is built
    // first.
    Object result = CallFlowGraphExtractor.newInstance(LoggerFactory.getLogger("CallFlowExample"), config)
        .buildCallFlowGraph()
        .buildVulnerabilitySignatureAnalysis(components);
    System.out.println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(result));
  }
}
