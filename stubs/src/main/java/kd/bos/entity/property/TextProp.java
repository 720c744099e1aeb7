// Stand-in for the Kingdee platform's TextProp: the runtime property of a text field, its settings held in memory.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class TextProp extends FieldProp {
	private boolean dbIgnore;
	private boolean mustInput;
	private long privacyType;
	private String filterControlType;
	private boolean sysField;

	public TextProp() {
	}

	public void setName(String n) {
		name = n;
	}

	public void setDbIgnore(boolean b) {
		dbIgnore = b;
	}

	public void setAlias(String a) {
		alias = a;
	}

	public void setMustInput(boolean b) {
		mustInput = b;
	}

	public void setDisplayName(LocaleString s) {
		displayName = s;
	}

	public void setPrivacyType(long t) {
		privacyType = t;
	}

	public void setFilterControlType(String t) {
		filterControlType = t;
	}

	public void setSysField(boolean b) {
		sysField = b;
	}

	public boolean isDbIgnore() {
		return dbIgnore;
	}
}
