/*
 * Serializable tree node identified by string ids, where pnodeId holds the parent's nodeId, an
 * empty or null pnodeId marks a root, and children holds the direct child nodes that the tree
 * utility builds, walks and edits.
 */
package kd.bd.mpdm.common.modeltype.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MrTypeTreeNodeModel implements Serializable {
   private static final long serialVersionUID = 465665608404535512L;
   private String nodeId;
   private String pnodeId;
   private String level;
   /**
    * Starts as an empty list, so addChildren works without a prior setChildren call.
    */
   private List<MrTypeTreeNodeModel> children = new ArrayList<>();

   public List<MrTypeTreeNodeModel> getChildren() {
      return this.children;
   }

   /**
    * Stores the caller's list reference itself, so later addChildren calls add to that list, and
    * passing null makes addChildren throw.
    */
   public void setChildren(List<MrTypeTreeNodeModel> children) {
      this.children = children;
   }

   public void addChildren(MrTypeTreeNodeModel children) {
      this.children.add(children);
   }

   /**
    * Returns a literal equal to serialVersionUID, so the two values must be changed together.
    */
   public static long getSerialVersionUID() {
      return 465665608404535512L;
   }

   public String getNodeId() {
      return this.nodeId;
   }

   public void setNodeId(String nodeId) {
      this.nodeId = nodeId;
   }

   public String getPnodeId() {
      return this.pnodeId;
   }

   public void setPnodeId(String pnodeId) {
      this.pnodeId = pnodeId;
   }

   public String getLevel() {
      return this.level;
   }

   public void setLevel(String level) {
      this.level = level;
   }
}
