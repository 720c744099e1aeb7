/*
 * Checks whether a model type chain from a form row fits the existing model type hierarchy. The
 * chain runs L1, L1-MPD, L2 and L3. getMrTypeTree loads every mpdm_maintenequipmodel record and
 * links the records into an in-memory forest, keyed by node id in a map that the caller supplies.
 * insert walks the chain level by level against that forest and adds nodes that are missing. The
 * lookup helpers getParents, getChilds and getChildSet rebuild the forest from a fresh query on
 * every call. delete works on any forest and map pair built this way.
 */
package kd.bd.mpdm.common.modeltype.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.modeltype.model.MrTypeTreeNodeModel;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/* maintain model types */
public class MrTypeInsertDeleteTreeCheckUtil {

	/**
	 * Works only on a local forest, so nothing is written back. It returns false and adds one
	 * message to error as soon as an existing node at some level hangs under a different parent
	 * than the row names. Before returning, it removes the nodes it already added.
	 */
	public static boolean insert(HashMap<String, String> sourceMap, List<String> error) {
		HashMap<String, MrTypeTreeNodeModel> treeNodesMap = new HashMap<>(16);
		Map<String, MrTypeTreeNodeModel> mrForest = getMrTypeTree(treeNodesMap);
		ArrayList<MrTypeTreeNodeModel> needDeleteTreeNodeList = new ArrayList<>(16);
		// Only an empty string marks a level as absent. Otherwise the id is the level key followed
		// by the value, for example modelone plus A gives modeloneA. That is the same shape as the
		// queried nodeid.
		String sourceNodeId = "".equals(sourceMap.get("modelone")) ? ""
				: "modelone" + sourceMap.get("modelone");
		MrTypeTreeNodeModel curTreeNode = treeNodesMap.get(sourceNodeId);
		// An L1 node that is not yet known becomes a new root. It is recorded so it can be removed
		// if a later level fails.
		if (!ObjectUtils.isEmpty(sourceNodeId) && !"".equals(sourceNodeId)
				&& ObjectUtils.isEmpty(curTreeNode)) {
			MrTypeTreeNodeModel newNode = addRootNode(mrForest, treeNodesMap, "modelone", sourceNodeId);
			needDeleteTreeNodeList.add(newNode);
		}
		/** compare key=L1 */
		sourceNodeId = "".equals(sourceMap.get("modelmpdone")) ? ""
				: "modelmpdone" + sourceMap.get("modelmpdone");
		// This is the parent that the row expects for the L1-MPD node.
		String sourcePNodeId = "".equals(sourceMap.get("modelone")) ? "" : "modelone" + sourceMap.get("modelone");
		curTreeNode = treeNodesMap.get(sourceNodeId);
		if (!ObjectUtils.isEmpty(sourceNodeId) && !"".equals(sourceNodeId)) {
			if (!ObjectUtils.isEmpty(curTreeNode)) {
				MrTypeTreeNodeModel pNode = treeNodesMap.get(curTreeNode.getPnodeId());
				// Example: modelmpdoneB exists under modeloneX, but the row says modeloneA, so the
				// message for B is added. A node that exists with no parent, or a row with no L1,
				// passes this check.
				if (!"".equals(sourcePNodeId) && !ObjectUtils.isEmpty(pNode)
						&& !pNode.getNodeId().equals(sourcePNodeId)) {
					error.add(String.format(
							ResManager.loadKDString("型号L1-MPD：%s", "MrTypeInsertDeleteTreeCheckUtil_0", "bd-mpdm-common", new Object[0]),
							sourceMap.get("modelmpdone")));
					for (MrTypeTreeNodeModel node : needDeleteTreeNodeList) {
						delete(node, mrForest, treeNodesMap);
					}
					return false;
				}
			} else {
				// The new node is attached under the row's L1 node if that node is in the map.
				// Otherwise it becomes a root.
				MrTypeTreeNodeModel newNode = addTreeNode(mrForest, treeNodesMap, "modelmpdone", sourceNodeId, sourceMap, "modelone");
				needDeleteTreeNodeList.add(newNode);
			}
		}
		/** compare key=modelL2 */
		sourcePNodeId = sourceNodeId;
		// The expected parent is now the L1-MPD id set above. If the row left L1-MPD empty, that
		// id is empty and the parent check below is skipped.
		sourceNodeId = "".equals(sourceMap.get("modeltwo")) ? ""
				: "modeltwo" + sourceMap.get("modeltwo");
		curTreeNode = treeNodesMap.get(sourceNodeId);
		if (!ObjectUtils.isEmpty(sourceNodeId) && !ObjectUtils.isEmpty(sourceNodeId)) {
			if (!ObjectUtils.isEmpty(curTreeNode)) {
				MrTypeTreeNodeModel pNode = treeNodesMap.get(curTreeNode.getPnodeId());
				if (!"".equals(sourcePNodeId) && !ObjectUtils.isEmpty(pNode)
						&& !pNode.getNodeId().equals(sourcePNodeId)) {
					error.add(String.format(
							ResManager.loadKDString("型号L2：%s", "MrTypeInsertDeleteTreeCheckUtil_1", "bd-mpdm-common", new Object[0]),
							sourceMap.get("modeltwo")));
					for (MrTypeTreeNodeModel node : needDeleteTreeNodeList) {
						delete(node, mrForest, treeNodesMap);
					}
					return false;
				}
			} else {
				MrTypeTreeNodeModel newNode = addTreeNode(mrForest, treeNodesMap, "modeltwo", sourceNodeId, sourceMap, "modelmpdone");
				needDeleteTreeNodeList.add(newNode);
			}
			/** compare key=modelL3 */
			sourcePNodeId = sourceNodeId;
			// The L3 check sits inside the L2 block, so L3 is only examined when the row has an L2
			// value.
			sourceNodeId = "".equals(sourceMap.get("modeltrd")) ? ""
					: "modeltrd" + sourceMap.get("modeltrd");
			curTreeNode = treeNodesMap.get(sourceNodeId);
			if (!ObjectUtils.isEmpty(sourceNodeId) && !ObjectUtils.isEmpty(sourceNodeId)) {
				if (!ObjectUtils.isEmpty(curTreeNode)) {
					MrTypeTreeNodeModel pNode = treeNodesMap.get(curTreeNode.getPnodeId());
					if (!"".equals(sourcePNodeId) && !ObjectUtils.isEmpty(pNode)
							&& !pNode.getNodeId().equals(sourcePNodeId)) {
						error.add(String.format(
								ResManager.loadKDString("型号L3:%s", "MrTypeInsertDeleteTreeCheckUtil_3", "bd-mpdm-common", new Object[0]),
								sourceMap.get("modeltrd")));
						for (MrTypeTreeNodeModel node : needDeleteTreeNodeList) {
							delete(node, mrForest, treeNodesMap);
						}
						return false;
					}
				} else {
					MrTypeTreeNodeModel newNode = addTreeNode(mrForest, treeNodesMap, "modeltrd", sourceNodeId, sourceMap, "modeltwo");
					needDeleteTreeNodeList.add(newNode);
				}
			}
		}
		// Nodes added on the way stay in the local forest. They are discarded when the method
		// returns.
		return true;
	}

	/**
	 * pType names the level the row treats as parent. If that level's value is empty or not in the
	 * map, the node becomes a root with an empty parent id.
	 */
	private static MrTypeTreeNodeModel addTreeNode(Map<String, MrTypeTreeNodeModel> mrForest,
			HashMap<String, MrTypeTreeNodeModel> treeNodesMap, String curType, String sourceNodeId,
			HashMap<String, String> sourceMap, String pType) {
		MrTypeTreeNodeModel treeNode = createTreeNode(sourceNodeId, curType);
		String pNodeId = "".equals(sourceMap.get(pType)) ? ""
				: pType + sourceMap.get(pType);
		MrTypeTreeNodeModel pNode = treeNodesMap.get(pNodeId);
		if (!ObjectUtils.isEmpty(pNode)) {
			treeNode.setPnodeId(pNodeId);
			pNode.addChildren(treeNode);
		} else {
			treeNode.setPnodeId("");
			mrForest.put(sourceNodeId, treeNode);
		}
		treeNodesMap.put(sourceNodeId, treeNode);
		return treeNode;
	}

	/**
	 * Always creates a root: the parent id is empty and the node goes into both the forest and the
	 * id map.
	 */
	private static MrTypeTreeNodeModel addRootNode(Map<String, MrTypeTreeNodeModel> mrForest,
			HashMap<String, MrTypeTreeNodeModel> treeNodesMap, String modelLevel, String sourceNodeId) {
		MrTypeTreeNodeModel treeNode = createTreeNode(sourceNodeId, modelLevel);
		treeNode.setPnodeId("");
		mrForest.put(sourceNodeId, treeNode);
		treeNodesMap.put(sourceNodeId, treeNode);
		return treeNode;
	}

	/**
	 * Takes the node out of the id map. Its children are handed to its parent id, or made roots
	 * when the node has none.
	 */
	public static void delete(MrTypeTreeNodeModel node, Map<String, MrTypeTreeNodeModel> mrForest,
			Map<String, MrTypeTreeNodeModel> treeNodesMap) {
		if (!ObjectUtils.isEmpty(node)) {
			// With a parent, children only get the parent id copied onto them. The node is removed
			// from the parent's child list, which is found through treeNodesMap.
			if (node.getPnodeId() != null && node.getPnodeId() != "") {
				for (MrTypeTreeNodeModel childNode : node.getChildren()) {
					childNode.setPnodeId(node.getPnodeId());
				}
				treeNodesMap.get(node.getPnodeId()).getChildren().remove(node);
			} else {
				// The forest entry of the node is replaced inside this loop, once for each child.
				for (MrTypeTreeNodeModel childNode : node.getChildren()) {
					childNode.setPnodeId("");
					mrForest.remove(node.getNodeId());
					mrForest.put(childNode.getNodeId(), childNode);
				}
			}
			treeNodesMap.remove(node.getNodeId());
		}
	}

	/**
	 * The node's children are not set here. Callers attach it to a parent or to the forest.
	 */
	public static MrTypeTreeNodeModel createTreeNode(String nodeId, String level) {
		MrTypeTreeNodeModel node = new MrTypeTreeNodeModel();
		node.setNodeId(nodeId);
		node.setLevel(level);
		return node;
	}

	/**
	 * Each record becomes a node. Its id is the group number concatenated with the name, and its
	 * level is the group number. Every node is also put into treeNodesMap, so a duplicate id keeps
	 * the last record.
	 */
	public static List<MrTypeTreeNodeModel> getAllTreeNode(HashMap<String, MrTypeTreeNodeModel> treeNodesMap) {
		List<MrTypeTreeNodeModel> allNodes = new ArrayList<>(16);
		DynamicObjectCollection queryAllCollection  = QueryServiceHelper.query("mpdm_maintenequipmodel",
				"concat(group.number,name) as nodeid,group.number,pnodeid", null);
		queryAllCollection.forEach(dObj->{
			MrTypeTreeNodeModel mrTypeTreeNodeModel = new MrTypeTreeNodeModel();
			mrTypeTreeNodeModel.setNodeId(dObj.getString("nodeid"));
			mrTypeTreeNodeModel.setLevel(dObj.getString("group.number"));
			mrTypeTreeNodeModel.setPnodeId(dObj.getString("pnodeid"));
			allNodes.add(mrTypeTreeNodeModel);
			treeNodesMap.put(mrTypeTreeNodeModel.getNodeId(), mrTypeTreeNodeModel);
		});
		return allNodes;
	}

	/**
	 * Fills treeNodesMap as a side effect. The returned map holds only the roots, keyed by id. A
	 * root is a record whose parent id is null, empty or the text null.
	 */
	public static Map<String, MrTypeTreeNodeModel> getMrTypeTree(HashMap<String, MrTypeTreeNodeModel> treeNodesMap) {
		List<MrTypeTreeNodeModel> allNodes = getAllTreeNode(treeNodesMap);
		List<MrTypeTreeNodeModel> roots = new ArrayList<>(16);
		Map<String, MrTypeTreeNodeModel> res = new HashMap<>(16);
		allNodes.forEach(node -> {
			if (ObjectUtils.isEmpty(node.getPnodeId()) || "".equals(node.getPnodeId())
					|| "null".equals(node.getPnodeId())) {
				roots.add(node);
			}
		});
		// Nodes in the returned forest are the same objects as in treeNodesMap, so the children
		// set here are visible through both.
		for (MrTypeTreeNodeModel node : roots) {
			node = buildMrTypeTree(allNodes, node);
			res.put(node.getNodeId(), node);
		}
		return res;
	}

	/**
	 * Finds children by scanning the full list for nodes whose parent id equals this node's id,
	 * then recurses into each child. Each level therefore costs a pass over all nodes.
	 */
	private static MrTypeTreeNodeModel buildMrTypeTree(List<MrTypeTreeNodeModel> allNodes, MrTypeTreeNodeModel pnode) {
		List<MrTypeTreeNodeModel> children = new ArrayList<>(16);
		for (MrTypeTreeNodeModel node : allNodes) {
			if (!ObjectUtils.isEmpty(node.getPnodeId()) && !"".equals(node.getPnodeId())
					&& pnode.getNodeId().equals(node.getPnodeId())) {
				node = buildMrTypeTree(allNodes, node);
				children.add(node);
			}
		}
		pnode.setChildren(children);
		return pnode;
	}

	/*
	 * get all parent nodes by submitted node and the node's id
	 */
	public static Map<String, String> getParents(String nodeId) {
		// Only the map is used. The tree is built so that the nodes also carry children.
		HashMap<String, MrTypeTreeNodeModel> treeNodesMap = new HashMap<>(16);
		getMrTypeTree(treeNodesMap);
		Map<String, String> parentsMap = new HashMap<>(8);
		MrTypeTreeNodeModel node = treeNodesMap.get(nodeId);
		if (!ObjectUtils.isEmpty(node)) {
			// Walks up the parent ids until one is not in the map. Each ancestor is stored under
			// its level, for example {modelone: modeloneA, modelmpdone: modelmpdoneB}.
			for (MrTypeTreeNodeModel pnode = treeNodesMap.get(node.getPnodeId()); !ObjectUtils
					.isEmpty(pnode); pnode = treeNodesMap.get(pnode.getPnodeId())) {
				parentsMap.put(pnode.getLevel(), pnode.getNodeId());
			}
		}
		return parentsMap;
	}

	/*
	 * get the parent nodes of each given node id
	 */
	public static Map<String, Map<String, String>> getParentsMap(List<String> nodeIds) {
		Map<String, Map<String, String>> result = new HashMap<>();
		// Each id runs its own full query through getParents.
		nodeIds.forEach(nodeId -> result.put(nodeId, getParents(nodeId)));
		return result;
	}

	/*
	 * get all child nodes by submitted node and the node's id
	 */
	public static Map<String, String> getChilds(String nodeId) {
		HashMap<String, MrTypeTreeNodeModel> treeNodesMap = new HashMap<>(16);
		getMrTypeTree(treeNodesMap);
		Map<String, String> childMap = new HashMap<>(16);
		MrTypeTreeNodeModel node = treeNodesMap.get(nodeId);
		if (!ObjectUtils.isEmpty(node)) {
			// Only direct children are returned, grouped by level. Two modeltwo children X and Y
			// give {modeltwo: modeltwoX,modeltwoY}.
			List<MrTypeTreeNodeModel> children = node.getChildren();
			if (!ObjectUtils.isEmpty(children)) {
				children.forEach(t -> childMap.merge(t.getLevel(), t.getNodeId(), (ids, id) -> ids + "," + id)); // 同一层级的子节点以逗号拼接
			}
		}
		return childMap;
	}

	/*
	 * combine fields to a string
	 */
	public static String getSelects(String...vals) {
		// With no arguments, or a null array, the result is null rather than an empty string.
		if(vals != null && vals.length > 0) {
			Set<String> selects = new HashSet<>(8);
			for(int i = 0; i < vals.length; i++) {
				if(vals[i] != null) {
				 String[] parts =	vals[i].split(",");
				 // Splitting on commas and gathering into a set removes duplicates.
				 // getSelects("a,b", "b,c") yields a, b and c once each, in HashSet order, not
				 // argument order.
				 selects.addAll(Arrays.stream(parts).collect(Collectors.toSet()));
				}
			}
			return StringUtils.join(selects.toArray(), ',');
		}
		return null;
	}

	/**
	 * Returns the ids of direct children only. The list is empty when currentTypeId is unknown.
	 */
	public static List<String> getChildSet(String currentTypeId) {
		HashMap<String, MrTypeTreeNodeModel> treeNodesMap = new HashMap<>(16);
		getMrTypeTree(treeNodesMap);
		List<String> res = new ArrayList<String>();
		MrTypeTreeNodeModel curNode = treeNodesMap.get(currentTypeId);
		if(!ObjectUtils.isEmpty(curNode)) {
			List<MrTypeTreeNodeModel> children = curNode.getChildren();
			children.forEach(t->{
				res.add(t.getNodeId());
			});
		}
		return res;
	}

}
