/*
 * Loads engine equipment model records into a parent/child forest and answers questions about it.
 * getAllTreeNode queries every record and fills the caller's id-to-node map, and getMrTypeTree
 * links those nodes into a forest of roots. The read helpers getParents, getChilds and getChildSet
 * each rebuild that forest from a fresh query. insert builds its own forest, then checks an
 * L1/L2/L3 input chain against it, adding missing levels and removing them again with delete if an
 * existing node sits under a different parent. No method keeps state between calls, and getSelects
 * is a standalone comma-list merger.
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

import kd.bd.mpdm.common.modeltype.consts.MaintenequipmodelConst;
import kd.bd.mpdm.common.modeltype.model.MrTypeTreeNodeModel;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class EngineTypeInsertDeleteTreeCheckUtil {

    /**
     * Returns false and appends one message to error when an existing L2 or L3 node sits under a
     * parent other than the given level above it; otherwise returns true. The forest and node map
     * are local and dropped on return, so added nodes only let later levels find their parent, and
     * nothing is persisted.
     */
    public static boolean insert(HashMap<String, String> sourceMap, List<String> error) {
        HashMap<String, MrTypeTreeNodeModel> treeNodesMap = new HashMap<>(16);
        Map<String, MrTypeTreeNodeModel> mrForest = getMrTypeTree(treeNodesMap);

        // Nodes added during this check, in the order L1, L2, L3, so that a failed check can
        // remove them again.
        ArrayList<MrTypeTreeNodeModel> needDeleteTreeNodeList = new ArrayList<>(8);

        //源数据节点id
        String sourceNodeId = "".equals(sourceMap.get(MaintenequipmodelConst.MODELONE)) ?  ""
                : MaintenequipmodelConst.MODELONE + sourceMap.get(MaintenequipmodelConst.MODELONE);
        //当前型号树节点
        MrTypeTreeNodeModel curTreeNode = treeNodesMap.get(sourceNodeId);
        //型号L1
        if (!ObjectUtils.isEmpty(sourceNodeId) && !"".equals(sourceNodeId)) {
            // 树中无对应节点
            if (ObjectUtils.isEmpty(curTreeNode)) {
                // 父节点不做变化
                MrTypeTreeNodeModel newNode = addRootNode(mrForest, treeNodesMap, MaintenequipmodelConst.MODELONE, sourceNodeId);
                needDeleteTreeNodeList.add(newNode);
            }
        }

        // The previous level's id becomes the expected parent; when L1 was blank it is "" and the
        // parent check below is skipped, so any existing L2 passes.
        String sourcePNodeId = sourceNodeId;
        // Ids are the level constant followed by the value, e.g. MODELTWO plus "B"; only an exact
        // empty string yields a blank id, which ends the check at this level.
        sourceNodeId = "".equals(sourceMap.get(MaintenequipmodelConst.MODELTWO)) ? "" : MaintenequipmodelConst.MODELTWO + sourceMap.get(MaintenequipmodelConst.MODELTWO);
        curTreeNode = treeNodesMap.get(sourceNodeId);
        //型号L2
        if (!ObjectUtils.isEmpty(sourceNodeId) && !ObjectUtils.isEmpty(sourceNodeId)) {
            if (!ObjectUtils.isEmpty(curTreeNode)) {
                MrTypeTreeNodeModel pNode = treeNodesMap.get(curTreeNode.getPnodeId());
                // Example: the tree holds MODELTWO+"B" under MODELONE+"X" while the input gives L1
                // "A"; the parent id differs from MODELONE+"A", so the error names "B" and the
                // added nodes are deleted before returning false.
                if (!"".equals(sourcePNodeId) && !ObjectUtils.isEmpty(pNode) && !pNode.getNodeId().equals(sourcePNodeId)) {
                    error.add(String.format(ResManager.loadKDString("型号L2：%s", "EngineTypeInsertDeleteTreeCheckUtil_0", "bd-mpdm-common"), sourceMap.get(MaintenequipmodelConst.MODELTWO)));
                    for (MrTypeTreeNodeModel node : needDeleteTreeNodeList) {
                        delete(node, mrForest, treeNodesMap);
                    }
                    return false;
                }
            } else {
                // A new L2 attaches under the L1 node, which may have just been added above; if L1
                // is blank it becomes a root.
                MrTypeTreeNodeModel newNode = addTreeNode(mrForest, treeNodesMap, MaintenequipmodelConst.MODELTWO, sourceNodeId, sourceMap, MaintenequipmodelConst.MODELONE);
                needDeleteTreeNodeList.add(newNode);
            }

            sourcePNodeId = sourceNodeId;
            // L3 is only examined when L2 is non-blank, so an L3 value with a blank L2 is ignored.
            sourceNodeId = "".equals(sourceMap.get(MaintenequipmodelConst.MODELTRD)) ?  "" : MaintenequipmodelConst.MODELTRD + sourceMap.get(MaintenequipmodelConst.MODELTRD);
            curTreeNode = treeNodesMap.get(sourceNodeId);

            //型号L3
            if (!ObjectUtils.isEmpty(sourceNodeId) && !ObjectUtils.isEmpty(sourceNodeId)) {
                if (!ObjectUtils.isEmpty(curTreeNode)) {
                    MrTypeTreeNodeModel pNode = treeNodesMap.get(curTreeNode.getPnodeId());
                    if (!"".equals(sourcePNodeId) && !ObjectUtils.isEmpty(pNode) && !pNode.getNodeId().equals(sourcePNodeId)) {
                        error.add(String.format(ResManager.loadKDString("型号L3:%s", "EngineTypeInsertDeleteTreeCheckUtil_1", "bd-mpdm-common"), sourceMap.get(MaintenequipmodelConst.MODELTRD)));
                        for (MrTypeTreeNodeModel node : needDeleteTreeNodeList) {
                            delete(node, mrForest, treeNodesMap);
                        }
                        return false;
                    }
                } else {
                    MrTypeTreeNodeModel newNode = addTreeNode(mrForest, treeNodesMap, MaintenequipmodelConst.MODELTRD, sourceNodeId, sourceMap, MaintenequipmodelConst.MODELTWO);
                    needDeleteTreeNodeList.add(newNode);
                }
            }
        }
        return true;
    }

    //通过设备类型的f7和层级关系获取新的树节点
    private static MrTypeTreeNodeModel addTreeNode(Map<String, MrTypeTreeNodeModel> mrForest,
                                                           HashMap<String, MrTypeTreeNodeModel> treeNodesMap,
                                                           String curType,
                                                           String sourceNodeId,
                                                           HashMap<String, String> sourceMap,
                                                           String pType) {
        // The parent id is rebuilt from the parent level's value in sourceMap in the same
        // prefix-plus-value form; a parent missing from the map, including a blank one, makes the
        // node a root with pnodeId "".
        MrTypeTreeNodeModel treeNode = createTreeNode(sourceNodeId, curType);
        //上层节点id
        String pNodeId = "".equals(sourceMap.get(pType)) ?  "" : pType + sourceMap.get(pType);
        MrTypeTreeNodeModel pNode = treeNodesMap.get(pNodeId);
        if (!ObjectUtils.isEmpty(pNode)) {
            // 定义子节点的pnodeId
            treeNode.setPnodeId(pNodeId);
            // 将自身添加到父节点的子节点列表
            pNode.addChildren(treeNode);
        } else {
            treeNode.setPnodeId("");
            // 将自身添加到森林中
            mrForest.put(sourceNodeId, treeNode);
        }
        // 将自身添加到所有树节点map中
        treeNodesMap.put(sourceNodeId, treeNode);
        return treeNode;
    }

    //通过设备类型的f7和层级关系获取新的树节点
    private static MrTypeTreeNodeModel addRootNode(Map<String, MrTypeTreeNodeModel> mrForest,
                                                           HashMap<String, MrTypeTreeNodeModel> treeNodesMap,
                                                           String modelLevel,
                                                           String sourceNodeId) {
        // Always a root, registered in both the forest and the flat map so later levels can find
        // it by id.
        MrTypeTreeNodeModel treeNode = createTreeNode(sourceNodeId, modelLevel);
        treeNode.setPnodeId("");
        // 将自身添加到森林中
        mrForest.put(sourceNodeId, treeNode);
        // 将自身添加到所有树节点map中
        treeNodesMap.put(sourceNodeId, treeNode);
        return treeNode;
    }

    /**
     * Removes one node from the flat map and splices its children upward. Under a parent, each
     * child's pnodeId is pointed at the grandparent and the node is dropped from the parent's
     * children list; as a root, each child is made a root in the forest. A null node is ignored.
     */
    public static void  delete(MrTypeTreeNodeModel node, Map<String, MrTypeTreeNodeModel> mrForest, Map<String, MrTypeTreeNodeModel> treeNodesMap) {
        if (ObjectUtils.isEmpty(node)) {
            return;
        }
        if (node.getPnodeId() != null && !"".equals(node.getPnodeId())) {
            for (MrTypeTreeNodeModel childNode : node.getChildren()) {
                childNode.setPnodeId(node.getPnodeId());
            }

            // The parent must be present in treeNodesMap, as the lookup result is dereferenced
            // directly.
            treeNodesMap.get(node.getPnodeId()).getChildren().remove(node);
        } else {
            for (MrTypeTreeNodeModel childNode : node.getChildren()) {
                childNode.setPnodeId("");
                mrForest.remove(node.getNodeId());
                mrForest.put(childNode.getNodeId(), childNode);
            }
        }
        treeNodesMap.remove(node.getNodeId());
    }

    /**
     * Sets only id and level; pnodeId and children are left for the caller.
     */
    public static MrTypeTreeNodeModel createTreeNode(String nodeId, String level) {
        MrTypeTreeNodeModel node = new MrTypeTreeNodeModel();
        node.setNodeId(nodeId);
        node.setLevel(level);
        return node;
    }

    /**
     * Runs one unfiltered query over all engine equipment model records; the node id is the group
     * number concatenated with the name, and the level is the group number. Each node also goes
     * into the caller's map by id; a later record with the same id replaces the earlier one in the
     * map while both stay in the returned list.
     */
    public static List<MrTypeTreeNodeModel> getAllTreeNode(HashMap<String, MrTypeTreeNodeModel> treeNodesMap) {
        List<MrTypeTreeNodeModel> allNodes = new ArrayList<>(16);
        DynamicObjectCollection queryAllCollection = QueryServiceHelper.query(MaintenequipmodelConst.MPDM_ENGINEEQUIPMODEL,
                "concat(group.number,name) as nodeid,group.number,pnodeid",null);
        queryAllCollection.forEach(dObj -> {
            MrTypeTreeNodeModel mrTypeTreeNodeModel = new MrTypeTreeNodeModel();
            mrTypeTreeNodeModel.setNodeId(dObj.getString("nodeid"));
            mrTypeTreeNodeModel.setLevel(dObj.getString("group.number"));
            mrTypeTreeNodeModel.setPnodeId(dObj.getString("pnodeid"));
            allNodes.add(mrTypeTreeNodeModel);
            treeNodesMap.put(mrTypeTreeNodeModel.getNodeId(), mrTypeTreeNodeModel);
        });
        return  allNodes;
    }




    /**
     * Roots are nodes with a blank pnodeid; each is expanded recursively and returned keyed by id.
     * The caller's map is filled as a side effect and is what the other helpers use for lookups; a
     * node whose pnodeid names no loaded record is in that map but reachable from no root.
     */
    public static Map<String, MrTypeTreeNodeModel> getMrTypeTree(HashMap<String, MrTypeTreeNodeModel> treeNodesMap) {
        List<MrTypeTreeNodeModel> allNodes = getAllTreeNode(treeNodesMap);
        List<MrTypeTreeNodeModel> roots = new ArrayList<>(16);
        Map<String, MrTypeTreeNodeModel> res = new HashMap<>(16);
        allNodes.forEach(node -> {
            if (ObjectUtils.isEmpty(node.getPnodeId()) || "".equals(node.getPnodeId())) {
                roots.add(node);
            }
        });
        for (MrTypeTreeNodeModel node: roots) {
            node = buildMrTypeTree(allNodes, node);
            res.put(node.getNodeId(), node);
        }

        return res;
    }

    /**
     * Scans the whole list for nodes whose pnodeid equals this node's id and recurses into each,
     * so every node costs a full pass; the children list is replaced, not appended to.
     */
    private static MrTypeTreeNodeModel buildMrTypeTree(List<MrTypeTreeNodeModel> allNodes, MrTypeTreeNodeModel pnode) {
        List<MrTypeTreeNodeModel> children = new ArrayList<>(16);
        for (MrTypeTreeNodeModel node : allNodes) {
            if (!ObjectUtils.isEmpty(node.getPnodeId()) && !"".equals(node.getPnodeId())) {
                if (pnode.getNodeId().equals(node.getPnodeId())) {
                    node = buildMrTypeTree(allNodes, node);
                    children.add(node);
                }
            }
        }
        pnode.setChildren(children);
        return pnode;
    }

    /**
     * Rebuilds the tree from a fresh query, then walks pnodeId upward until a lookup misses,
     * mapping each ancestor's level to its id. Example: for an L3 node under L2 "B" under L1 "A"
     * the result maps MODELTWO to the B id and MODELONE to the A id; an unknown id or a root gives
     * an empty map.
     */
    public static Map<String, String> getParents(String nodeId) {
        HashMap<String, MrTypeTreeNodeModel> treeNodesMap = new HashMap<>(16);
        getMrTypeTree(treeNodesMap);
        Map<String, String> parentsMap = new HashMap<>(8);
        MrTypeTreeNodeModel node = treeNodesMap.get(nodeId);
        if (!ObjectUtils.isEmpty(node)) {
            MrTypeTreeNodeModel pnode = treeNodesMap.get(node.getPnodeId());

            while (!ObjectUtils.isEmpty(pnode)) {
                parentsMap.put(pnode.getLevel(), pnode.getNodeId());
                pnode = treeNodesMap.get(pnode.getPnodeId());
            }
        }
        return parentsMap;
    }

    /**
     * Calls getParents for each id, so every id triggers its own full query and tree build; a
     * duplicate id simply overwrites the same entry.
     */
    public static Map<String, Map<String, String>> getParentsMap(List<String> nodeIds) {
        Map<String, Map<String, String>> result = new HashMap<>(8);
        nodeIds.forEach(nodeId -> {
            result.put(nodeId, getParents(nodeId));
        });
        return result;
    }
    /**
     * Covers only direct children, grouped by level; ids at the same level are joined with commas
     * in list order, e.g. two L3 children x and y give one entry "x,y".
     */
    public static Map<String, String> getChilds(String nodeId) {
        HashMap<String, MrTypeTreeNodeModel> treeNodesMap = new HashMap<>(16);
        getMrTypeTree(treeNodesMap);

        Map<String, String> childMap = new HashMap<>(16);
        MrTypeTreeNodeModel node = treeNodesMap.get(nodeId);
        if (!ObjectUtils.isEmpty(node)) {
            List<MrTypeTreeNodeModel> children = node.getChildren();
            if (!ObjectUtils.isEmpty(children)) {
                children.forEach(t -> {
                    childMap.merge(t.getLevel(), t.getNodeId(), (ids, id) -> ids + "," + id); // 同一层级的子节点以逗号拼接
                });
            }
        }
        return childMap;
    }

    /**
     * Returns direct child ids only, not deeper descendants; an unknown id yields an empty list.
     */
    public static List<String> getChildSet(String currentTypeId) {
        HashMap<String, MrTypeTreeNodeModel> treeNodesMap = new HashMap<>(16);
        getMrTypeTree(treeNodesMap);

        List<String> res = new ArrayList<>(16);
        MrTypeTreeNodeModel curNode = treeNodesMap.get(currentTypeId);
        if (!ObjectUtils.isEmpty(curNode)) {
            List<MrTypeTreeNodeModel> children = curNode.getChildren();
            children.forEach(t -> {
                res.add(t.getNodeId());
            });
        }

        return res;
    }

    /**
     * Splits each argument on commas and merges the pieces into a set, so duplicates collapse and
     * the output order follows the HashSet, not the input. Null arguments are skipped, and a null
     * or empty array returns null. Example: ("a,b", "b,c") gives the three values a, b, c joined
     * by ','.
     */
    public static String getSelects(String... vals) {
        if (vals != null && vals.length > 0) {
            Set<String> selects = new HashSet<>(8);
            for (int i = 0; i < vals.length; i++) {
                if (vals[i] == null) {
                    continue;
                }
                String[] str = vals[i].split(",");
                selects.addAll(Arrays.stream(str).collect(Collectors.toSet()));
            }
            return StringUtils.join(selects.toArray(), ',');
        }
        return null;
    }

}
