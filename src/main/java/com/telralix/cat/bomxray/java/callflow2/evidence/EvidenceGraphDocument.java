/*
 * Converts a Guava graph of Method nodes to and from a Jackson-serializable document. create
 * copies the graph's node set and turns each edge into an Endpoints pair; applyTo adds those nodes
 * and edges to a given mutable graph. When written, each Method gets an integer id, and edge
 * endpoints are written as ids only. The property order puts nodes before edges, so every id is
 * defined before an edge refers to it.
 */
package com.telralix.cat.bomxray.java.callflow2.evidence;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.graph.EndpointPair;
import com.google.common.graph.Graph;
import com.google.common.graph.MutableGraph;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Evidence graph document DTO.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonPropertyOrder({"version", "nodes", "edges"})
public class EvidenceGraphDocument
{
  public static final String VERSION_1 = "1";

  public static final String DEFAULT_VERSION = VERSION_1;

  // New documents start at "1"; when Jackson reads input without a version property, this default
  // stays in place.
  private String version = DEFAULT_VERSION;

  private Set<Method> nodes;

  private List<Endpoints> edges;

  // Nodes are added before edges so nodes without edges are kept. putEdge adds any missing
  // endpoint and does nothing for an existing edge. A null nodes or edges list throws
  // NullPointerException. The graph passed in is returned.
  public MutableGraph<Method> applyTo(final MutableGraph<Method> graph) {
    nodes.forEach(graph::addNode);

    for (Endpoints edge : edges) {
      graph.putEdge(edge.getNodeU(), edge.getNodeV());
    }

    return graph;
  }

  public static EvidenceGraphDocument create(final Graph<Method> graph) {
    EvidenceGraphDocument document = new EvidenceGraphDocument();

    document.setNodes(graph.nodes());

    document.setEdges(
        graph.edges().stream()
            .map(Endpoints::of)
            .collect(Collectors.toList())
    );

    return document;
  }

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  @JsonPropertyOrder({"nodeU", "nodeV"})
  public static class Endpoints {
    // Only the integer id of the Method is written, for example {"nodeU":1,"nodeV":2}, and on
    // reading it resolves to the Method object already read under that id in nodes.
    @JsonIdentityReference(alwaysAsId = true)
    private Method nodeU;

    @JsonIdentityReference(alwaysAsId = true)
    private Method nodeV;

    public static Endpoints of(EndpointPair<Method> endpoints) {
      return new Endpoints(endpoints.nodeU(), endpoints.nodeV());
    }
  }

  @Data
  @NoArgsConstructor
  @AllArgsConstructor
  @JsonPropertyOrder({"signature"})
  @JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class)
  public static class Method {
    private String signature;
  }
}
