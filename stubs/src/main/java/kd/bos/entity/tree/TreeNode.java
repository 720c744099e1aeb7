// Stand-in for the Kingdee platform's TreeNode: a node of a tree shown in a form (its id, parent id and text), as
// serialised to JSON for a form's custom parameters.
package kd.bos.entity.tree;

public class TreeNode {
	private String parentid;
	private String id;
	private String text;

	public TreeNode() {
	}

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public String getParentid() {
		return parentid;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
