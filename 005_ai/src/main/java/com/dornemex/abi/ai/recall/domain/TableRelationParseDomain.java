package com.dornemex.abi.ai.recall.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.table.domain.SourceTableDomain;
import com.dornemex.abi.table.model.RelationVO;
import com.dornemex.abi.util.SourceTableRefUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TableRelationParseDomain {
	/** join_source：来自模型预设关系的 join */
	private static final String JOIN_SOURCE_PRESET = "preset";

	/** 未提供 evidence 或 schema 中无匹配证据时的统一置信度 */
	private static final double PRESET_NO_SCHEMA_EVIDENCE = 0.6;

	/** 与已知 FK 边一致 */
	private static final double PRESET_SCHEMA_FK = 1.0;

	/** 与 schema 中的证据一致但非显式 FK */
	private static final double PRESET_SCHEMA_NAME_MATCH = 0.8;

	/** 连通请求表时，单条扩展路径允许的最大边数 */
	private static final int CONNECT_MAX_DEPTH = 3;

	private final SourceTableDomain sourceTableDomain;

	private final JoinSchemaEvidence joinSchemaEvidence;

	public TableRelationParseDomain(SourceTableDomain sourceTableDomain) {
		this(sourceTableDomain, null);
	}

	/**
	 * @param joinSchemaEvidence 可为 null；为 null 时使用预设统一置信度
	 */
	public TableRelationParseDomain(SourceTableDomain sourceTableDomain, JoinSchemaEvidence joinSchemaEvidence) {
		this.sourceTableDomain = sourceTableDomain;
		this.joinSchemaEvidence = joinSchemaEvidence;
	}

	public String tableRelationParse(List<String> sourceInfo) {
		List<String> tables = new ArrayList<String>();
		Set<String> tableKeySet = new LinkedHashSet<String>();
		Set<String> resourceCompositeKeys = new LinkedHashSet<String>();

		if (sourceInfo != null) {
			for (String raw : sourceInfo) {
				if (StringUtils.isBlank(raw)) {
					continue;
				}
				String key = raw.trim();
				tables.add(key);
				tableKeySet.add(key);
				SourceTableRefUtil.SourceTableRef parsed = SourceTableRefUtil.parse(key);
				if (parsed != null) {
					resourceCompositeKeys.add(parsed.getSubjectId() + '\u0001' + parsed.getTableName());
				}
			}
		}

		// 无向模型边去重（同列对不重复）；每条边展开为两条有向边供 BFS 使用
		List<DirectedModelEdge> canonicalEdges = new ArrayList<DirectedModelEdge>();
		Map<String, List<DirectedModelEdge>> graphAdj = new HashMap<String, List<DirectedModelEdge>>();

		if (sourceTableDomain != null && !resourceCompositeKeys.isEmpty()) {
			Set<String> undirectedSeen = new HashSet<String>();
			for (String composite : resourceCompositeKeys) {
				int sep = composite.indexOf(1);
				String subjectId = composite.substring(0, sep);
				String resourceName = composite.substring(sep + 1);
				List<RelationVO> relations = sourceTableDomain.getRelationsByResourceName(subjectId, resourceName);
				if (relations == null || relations.isEmpty()) {
					continue;
				}
				for (RelationVO vo : relations) {
					if (vo == null) {
						continue;
					}
					String leftTable = SourceTableRefUtil.buildFullKey(subjectId, resourceName, vo.getFromEntity());
					String rightTable = SourceTableRefUtil.buildFullKey(subjectId, resourceName, vo.getToEntity());
					if (leftTable == null || rightTable == null) {
						continue;
					}
					String leftCol = columnLabel(vo.getFromPropertyAlias(), vo.getFromProperty());
					String rightCol = columnLabel(vo.getToPropertyAlias(), vo.getToProperty());
					String ukey = undirectedEdgeKey(leftTable, rightTable, leftCol, rightCol);
					if (!undirectedSeen.add(ukey)) {
						continue;
					}
					DirectedModelEdge forward = new DirectedModelEdge(leftTable, rightTable, leftCol, rightCol);
					DirectedModelEdge backward = new DirectedModelEdge(rightTable, leftTable, rightCol, leftCol);
					canonicalEdges.add(forward);
					graphAdj.computeIfAbsent(forward.leftTable, k -> new ArrayList<DirectedModelEdge>()).add(forward);
					graphAdj.computeIfAbsent(backward.leftTable, k -> new ArrayList<DirectedModelEdge>()).add(backward);
				}
			}
		}

		List<JSONObject> joinList = new ArrayList<JSONObject>();
		Set<String> joinDedupe = new LinkedHashSet<String>();

		// 先加入两端均在 source_info 内的模型边（原始请求表对）
		for (DirectedModelEdge e : canonicalEdges) {
			if (tableKeySet.contains(e.leftTable) && tableKeySet.contains(e.rightTable)) {
				appendJoinJson(joinList, joinDedupe, e, presetJoinConfidence(e));
			}
		}

		// 以 source_info 首表为种子，自图上扩展边直至覆盖所有请求表（连续路径可带出多张未列出中间表）
		if (!tables.isEmpty() && !graphAdj.isEmpty()) {
			connectRequestedTables(tables, tableKeySet, graphAdj, joinList, joinDedupe);
		}

		JSONArray bridgeTables = new JSONArray();
		for (String b : extractBridgeTables(tableKeySet, joinList)) {
			bridgeTables.add(b);
		}

		JSONArray joins = new JSONArray();
		joins.addAll(joinList);


		JSONObject root = new JSONObject();
		root.put("tables", tables);
		root.put("joins", joins);
		root.put("bridge_tables", bridgeTables);

		return root.toJSONString();
	}

	/**
	 * 以 source_info 首表为连通分量种子，借助模型图边连通所有请求表。
	 * <p>
	 * 每一轮从当前已连通集合出发做多源 BFS，取到任一缺失表的最短路径并全部加入 joins；
	 * 没有可用路径或不再有进展时停止。
	 * <p>
	 * 路径上出现的中间表也会进入 joins，bridge_tables 为边端点中不在 source_info 内的表。
	 */
	private void connectRequestedTables(
			List<String> tablesOrdered,
			Set<String> tableKeySet,
			Map<String, List<DirectedModelEdge>> graphAdj,
			List<JSONObject> joinList,
			Set<String> joinDedupe) {
		String seedTable = null;
		for (String t : tablesOrdered) {
			if (tableKeySet.contains(t)) {
				seedTable = t;
				break;
			}
		}
		if (seedTable == null) {
			return;
		}

		Set<String> reachable = reachableFromSeed(seedTable, joinList);
		Set<String> requested = tableKeySet;
		for (;;) {
			Set<String> missing = new HashSet<String>(requested);
			missing.removeAll(reachable);
			if (missing.isEmpty()) {
				return;
			}

			// 多源 BFS：起点 = 所有已连通表，一次找到任意缺失表的最短路径
			List<DirectedModelEdge> path = bfsEdgePath(reachable, missing, graphAdj, CONNECT_MAX_DEPTH);
			if (path == null || path.isEmpty()) {
				return;
			}

			int before = joinList.size();
			for (DirectedModelEdge e : path) {
				appendJoinJson(joinList, joinDedupe, e, presetJoinConfidence(e));
			}
			if (joinList.size() == before) {
				return;
			}

			Set<String> newReachable = reachableFromSeed(seedTable, joinList);
			if (newReachable.equals(reachable)) {
				break;
			}
			reachable = newReachable;
		}
	}

	/** 在当前 joins 上求种子表可达的表集合 */
	private static Set<String> reachableFromSeed(String seedTable, List<JSONObject> joins) {
		Map<String, Set<String>> adj = new HashMap<String, Set<String>>();
		for (JSONObject j : joins) {
			String l = j.getString("left_table");
			String r = j.getString("right_table");
			adj.computeIfAbsent(l, k -> new HashSet<String>()).add(r);
			adj.computeIfAbsent(r, k -> new HashSet<String>()).add(l);
		}
		Set<String> visited = new HashSet<String>();
		Deque<String> q = new ArrayDeque<String>();
		visited.add(seedTable);
		q.add(seedTable);
		while (!q.isEmpty()) {
			String cur = q.poll();
			for (String nb : adj.getOrDefault(cur, Collections.emptySet())) {
				if (visited.add(nb)) {
					q.add(nb);
				}
			}
		}
		return visited;
	}

	/**
	 * 多源 BFS：从所有 {@code startTables}（当前已连通集合）经模型图扩展，
	 * 返回到达任一 {@code targetTables} 的最短边路径，路径边数不超过 {@code maxDepth}。
	 *
	 * @return 从起点到目标表的最短边序列；不可达时返回 null
	 */
	private static List<DirectedModelEdge> bfsEdgePath(
			Set<String> startTables,
			Set<String> targetTables,
			Map<String, List<DirectedModelEdge>> graphAdj,
			int maxDepth) {
		if (startTables.isEmpty() || targetTables.isEmpty()) {
			return null;
		}
		Deque<PathState> queue = new ArrayDeque<PathState>();
		Set<String> visited = new HashSet<String>(startTables);
		for (String s : startTables) {
			queue.add(new PathState(s, new ArrayList<DirectedModelEdge>()));
		}
		while (!queue.isEmpty()) {
			PathState state = queue.poll();
			String current = state.table;
			List<DirectedModelEdge> path = state.edges;
			for (DirectedModelEdge edge : graphAdj.getOrDefault(current, Collections.emptyList())) {
				String next = edge.rightTable;
				if (visited.contains(next)) {
					continue;
				}
				List<DirectedModelEdge> newPath = new ArrayList<DirectedModelEdge>(path);
				newPath.add(edge);
				if (newPath.size() > maxDepth) {
					continue;
				}
				if (targetTables.contains(next)) {
					return newPath;
				}
				visited.add(next);
				queue.add(new PathState(next, newPath));
			}
		}
		return null;
	}

	private static final class PathState {

		final String table;

		final List<DirectedModelEdge> edges;

		PathState(String table, List<DirectedModelEdge> edges) {
			this.table = table;
			this.edges = edges;
		}
	}

	/**
	 * bridge_tables：当前 joins 端点中不在 source_info 内的表（去重、排序便于稳定输出）
	 */
	private static List<String> extractBridgeTables(Set<String> requested, List<JSONObject> joins) {
		Set<String> bridge = new TreeSet<String>();
		for (JSONObject j : joins) {
			String l = j.getString("left_table");
			String r = j.getString("right_table");
			if (!requested.contains(l)) {
				bridge.add(l);
			}
			if (!requested.contains(r)) {
				bridge.add(r);
			}
		}
		return new ArrayList<String>(bridge);
	}

	/**
	 * 预设置信度：匹配 FK 为 1.0；匹配其他证据为 0.8；无 evidence 或未匹配为 0.6。
	 */
	private double presetJoinConfidence(DirectedModelEdge e) {
		if (joinSchemaEvidence == null) {
			return PRESET_NO_SCHEMA_EVIDENCE;
		}
		JoinSchemaEvidence.Kind kind = joinSchemaEvidence.findMatchingEdge(
				e.leftTable, e.rightTable, e.leftColumn, e.rightColumn);
		if (kind == null) {
			return PRESET_NO_SCHEMA_EVIDENCE;
		}
		return kind == JoinSchemaEvidence.Kind.FK
				? PRESET_SCHEMA_FK
				: PRESET_SCHEMA_NAME_MATCH;
	}

	private static void appendJoinJson(
			List<JSONObject> joinList,
			Set<String> joinDedupe,
			DirectedModelEdge e,
			double confidence) {
		String dedupe = undirectedEdgeKey(e.leftTable, e.rightTable, e.leftColumn, e.rightColumn);
		if (!joinDedupe.add(dedupe)) {
			return;
		}
		JSONObject join = new JSONObject();
		join.put("left_table", e.leftTable);
		join.put("right_table", e.rightTable);
		join.put("left_column", e.leftColumn);
		join.put("right_column", e.rightColumn);
		join.put("join_source", JOIN_SOURCE_PRESET);
		join.put("confidence", confidence);
		joinList.add(join);
	}

	private static String undirectedEdgeKey(String leftTable, String rightTable, String leftCol, String rightCol) {
		String a = leftTable + '\u0001' + rightTable + '\u0001' + leftCol + '\u0001' + rightCol;
		String b = rightTable + '\u0001' + leftTable + '\u0001' + rightCol + '\u0001' + leftCol;
		return a.compareTo(b) <= 0 ? a : b;
	}

	private static String columnLabel(String alias, String code) {
		if (StringUtils.isNotBlank(alias)) {
			return alias;
		}
		return code != null ? code : "";
	}

	private static final class DirectedModelEdge {

		final String leftTable;

		final String rightTable;

		final String leftColumn;

		final String rightColumn;

		DirectedModelEdge(String leftTable, String rightTable, String leftColumn, String rightColumn) {
			this.leftTable = leftTable;
			this.rightTable = rightTable;
			this.leftColumn = leftColumn;
			this.rightColumn = rightColumn;
		}
	}
}
