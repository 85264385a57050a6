/*
 * Directed graph over node indexes 0 to nodeCount-1, kept as adjacency lists, which TaskScheduler
 * uses to order tasks and to list dependency paths. sort() orders nodes so every edge points from
 * an earlier node to a later one and throws on a cycle, while findAllPaths() lists every path from
 * a node with no incoming edge to a node with no outgoing edge.
 */
package com.uc.videomaker.common.startup;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

/**
 * Topological sort：Topological Sort
 * <p> 给定一个图，按照其拓扑序列进行排序。
 */
class TopologicalSorter {

  /**
   * 图的节点数
   */
  private int nodeCount;

  /**
   * 节点为索引，边的列表为值的集合，其实可以作为邻接表来使用。
   */
  private SparseArray<List<Integer>> edges;

  /**
   * DAG图的构造，首先初始化边集合数组
   *
   * @param nodeCount 图的节点数
   */
  public TopologicalSorter(int nodeCount) {
    this.nodeCount = nodeCount;
    this.edges = new SparseArray<>();
    // Every index gets an empty list up front, so edges.get(i) is non-null for each valid node.
    for (int i = 0; i < nodeCount; i++) {
      edges.append(i, new ArrayList<Integer>());
    }
  }

  /**
   * DAG图的边构造
   *
   * @param u 边的起点
   * @param v 边的终点
   */
  public void addEdge(int u, int v) {
    List<Integer> targets = edges.get(u);
    // A start index outside 0..nodeCount-1 has no list, so that edge is dropped.
    if (targets != null) {
      targets.add(v);
    }
  }

  /**
   * 拓扑排序，返回排序后的顶点集合。
   */
  public synchronized List<Integer> sort() {
    int inDegrees[] = new int[nodeCount];

    // 统计所有顶点的入度
    for (int i = 0; i < nodeCount; i++) {
      for (Integer edge : edges.get(i)) {
        inDegrees[edge]++;
      }
    }

    // 将所有入度为0的顶点入列
    Queue<Integer> queue = new LinkedList<>();
    for (int i = 0; i < nodeCount; i++) {
      if (inDegrees[i] == 0) {
        queue.add(i);
      }
    }

    List<Integer> order = new ArrayList<>();
    int count = 0;
    while (!queue.isEmpty()) {
      int curr = queue.poll();   // 取出入度为0的顶点，作为当前要处理的顶点
      order.add(curr);

      // 当前处理的顶点废了吧，所以出度的邻边也废了，所对应的另一个顶点的入度就需要减1
      for (Integer next : edges.get(curr)) {
        inDegrees[next]--;
        if (inDegrees[next] <= 0) { // 若新的顶点变为入度为0的顶点，则加入等待处理队列中。
          queue.add(next);
        }
      }

      count++;
    }

    // Nodes on a cycle never reach in-degree 0, e.g. edges 0 to 1 and 1 to 0 leave the queue empty
    // from the start, count stays 0 and 0 != 2 throws.
    if (count != nodeCount) {
      throw new IllegalStateException("error, there is a cycle in the dag!");
    }

    return order;
  }

  public synchronized Set<List<Integer>> findAllPaths() {
    int inDegrees[] = new int[nodeCount];
    for (int i = 0; i < nodeCount; i++) {
      for (Integer edge : edges.get(i)) {
        inDegrees[edge]++;
      }
    }

    List<Integer> roots = new LinkedList<>();
    for (int i = 0; i < nodeCount; i++) {
      if (inDegrees[i] == 0) {
        roots.add(i);
      }
    }

    // A set, so duplicate edges that yield the same path keep it once; e.g. edges 0 to 1 and 0 to
    // 2 give [0,1] and [0,2].
    Set<List<Integer>> allPath = new HashSet<>();
    for (int i = 0; i < roots.size(); i++) {
      allPath.addAll(collectPaths(roots.get(i), new ArrayList<Integer>()));
    }

    return allPath;
  }

  private Set<List<Integer>> collectPaths(int node, List<Integer> path) {
    path.add(node);

    List<Integer> successors = edges.get(node);
    Set<List<Integer>> results = new HashSet<>();
    if (successors.size() == 0) {
      results.add(path);
    } else {
      for (int i = 0; i < successors.size(); i++) {
        // Each branch gets its own copy of the path so siblings do not append to one shared list;
        // a node without successors ends the path.
        List<Integer> newPath = new ArrayList<>(path);
        results.addAll(collectPaths(successors.get(i), newPath));
      }
    }

    return results;
  }
}
