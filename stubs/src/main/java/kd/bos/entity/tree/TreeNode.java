// Stand-in for the Kingdee platform's TreeNode: a node of a tree shown in a form.
package kd.bos.entity.tree;

public class TreeNode {
}
