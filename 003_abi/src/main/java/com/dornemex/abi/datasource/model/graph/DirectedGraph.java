/*
 * Holds vertexes in insertion order and directed edges carrying values, with repeated edges
 * allowed. The subgraph query first builds an undirected adjacency view. It then grows
 * breadth-first trees from the selected vertexes and prunes unselected leaves. What is left is
 * copied into a new graph that keeps each edge's original direction and value.
 */
package com.dornemex.abi.datasource.model.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph whose edges carry a value (such as the relation between two entities). Several
 * edges may join the same two vertices.
 *
 * @param <V> vertex
 * @param <E> edge value
 */
public class DirectedGraph<V, E> {

    /**
     * The LinkedHashSet drops a vertex added twice and keeps the order of first insertion.
     * Iteration in the subgraph walk follows this order.
     */
    private final Set<V> vertexes = new LinkedHashSet<>();

    /**
     * A list rather than a set, so two edges between the same vertexes, even with equal values,
     * are both kept.
     */
    private final List<Edge<V, E>> edges = new ArrayList<>();

    public void addVertex(V vertex) {
        vertexes.add(vertex);
    }

    /**
     * Adds the edge from -&gt; to; missing vertexes are added.
     */
    public void addEdge(V from, V to, E edge) {
        vertexes.add(from);
        vertexes.add(to);
        edges.add(new Edge<>(from, to, edge));
    }

    public Set<V> getVertexes() {
        // Returns the live set, so changes through it change this graph.
        return vertexes;
    }

    public Collection<E> getEdges() {
        // Builds a new list of edge values in insertion order, one per edge, duplicates included.
        List<E> values = new ArrayList<>(edges.size());
        for (Edge<V, E> edge : edges) {
            values.add(edge.value);
        }
        return values;
    }

    /**
     * The smallest connected part of the graph, edge directions ignored, that joins the selected
     * vertexes: shortest-path spanning trees from the selected vertexes, cut back to the branches
     * that lead to a selected vertex. Selected vertexes that the graph doesn't hold are skipped;
     * selected vertexes in different components give one tree per component.
     */
    public DirectedGraph<V, E> getSelectedVertexMinConnectedSubGrapgh(Set<V> selected) {
        // Each edge is filed under both of its ends, which lets the walk below cross it in either
        // direction.
        Map<V, List<Edge<V, E>>> adjacency = new HashMap<>();
        for (Edge<V, E> edge : edges) {
            adjacency.computeIfAbsent(edge.from, k -> new ArrayList<>()).add(edge);
            adjacency.computeIfAbsent(edge.to, k -> new ArrayList<>()).add(edge);
        }

        // shortest-path spanning tree of each component holding a selected vertex
        Map<V, Edge<V, E>> treeEdgeOf = new LinkedHashMap<>();
        Set<V> reached = new LinkedHashSet<>();
        for (V start : selected) {
            // A selected vertex already reached belongs to an earlier tree's component, so it
            // starts no new tree.
            if (!vertexes.contains(start) || reached.contains(start)) {
                continue;
            }
            reached.add(start);
            Deque<V> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                V v = queue.poll();
                // A vertex with no edges has no adjacency entry. The default empty list keeps the
                // walk going.
                for (Edge<V, E> edge : adjacency.getOrDefault(v, new ArrayList<>())) {
                    V other = edge.from.equals(v) ? edge.to : edge.from;
                    // add returns false for a vertex already reached, so each vertex takes the
                    // first edge that reaches it. In a breadth-first walk that edge lies on a path
                    // with the fewest hops. treeEdgeOf is keyed by the reached vertex, so tree
                    // roots have no entry.
                    if (reached.add(other)) {
                        treeEdgeOf.put(other, edge);
                        queue.add(other);
                    }
                }
            }
        }

        // cut the leaves that aren't selected until none is left
        Map<V, Integer> degree = new HashMap<>();
        // Degree counts only tree edges, not every graph edge.
        for (V v : reached) {
            degree.put(v, 0);
        }
        for (Map.Entry<V, Edge<V, E>> entry : treeEdgeOf.entrySet()) {
            Edge<V, E> edge = entry.getValue();
            degree.merge(edge.from, 1, Integer::sum);
            degree.merge(edge.to, 1, Integer::sum);
        }
        Deque<V> leaves = new ArrayDeque<>();
        for (V v : reached) {
            // Example: tree edges A-B, B-C and B-D, selected {A, C}. The degrees are A1, B3, C1,
            // D1, so D is the only starting leaf. Removing D lowers B to 2, and the result is
            // A-B-C.
            if (degree.get(v) <= 1 && !selected.contains(v)) {
                leaves.add(v);
            }
        }
        Set<V> kept = new LinkedHashSet<>(reached);
        Map<V, Edge<V, E>> keptEdges = new LinkedHashMap<>(treeEdgeOf);
        while (!leaves.isEmpty()) {
            V leaf = leaves.poll();
            // A vertex can be queued more than once. remove returns false for a repeat, which is
            // then skipped.
            if (!kept.remove(leaf)) {
                continue;
            }
            // A non-root leaf's own tree edge is keyed by the leaf itself. Removing it yields the
            // neighbour whose degree drops.
            Edge<V, E> removed = keptEdges.remove(leaf);
            V neighbour = null;
            if (removed != null) {
                neighbour = removed.from.equals(leaf) ? removed.to : removed.from;
            } else {
                // the leaf is a tree root: its one edge belongs to its child
                for (Map.Entry<V, Edge<V, E>> entry : keptEdges.entrySet()) {
                    Edge<V, E> edge = entry.getValue();
                    if (edge.from.equals(leaf) || edge.to.equals(leaf)) {
                        neighbour = entry.getKey();
                        keptEdges.remove(neighbour);
                        break;
                    }
                }
            }
            if (neighbour != null) {
                int d = degree.merge(neighbour, -1, Integer::sum);
                // The neighbour becomes a leaf once its degree falls to one or less, unless it is
                // selected.
                if (d <= 1 && !selected.contains(neighbour)) {
                    leaves.add(neighbour);
                }
            }
        }

        // A fresh graph holds only the kept vertexes and tree edges. Each edge keeps its original
        // from, to and value.
        DirectedGraph<V, E> result = new DirectedGraph<>();
        for (V v : kept) {
            result.addVertex(v);
        }
        for (Edge<V, E> edge : keptEdges.values()) {
            result.addEdge(edge.from, edge.to, edge.value);
        }
        return result;
    }

    private static class Edge<V, E> {
        private final V from;
        private final V to;
        private final E value;

        Edge(V from, V to, E value) {
            this.from = from;
            this.to = to;
            this.value = value;
        }
    }
}
