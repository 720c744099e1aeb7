// Stand-in for the Kingdee platform's TextField: the designer metadata of a text field, held in memory.
package kd.bos.metadata.entity.commonfield;

public class TextField {
	private int editStyle;
	private String id;
	private String key;
	private int minLength;
	private int maxLength;

	public TextField() {
	}

	public void setEditStyle(int s) {
		editStyle = s;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String k) {
		key = k;
	}

	public void setMinLength(int n) {
		minLength = n;
	}

	public void setMaxLength(int n) {
		maxLength = n;
	}

	public int getMaxLength() {
		return maxLength;
	}
}
