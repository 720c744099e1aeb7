// Stand-in for the Kingdee platform's TextProp: a declared text field (name, alias, display name); the other
// setters are not written yet (compile only).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class TextProp extends FieldProp {
	public TextProp() {
	}

	public void setName(String n) {
		name = n;
	}

	public void setDbIgnore(boolean b) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public void setAlias(String a) {
		alias = a;
	}

	public void setMustInput(boolean b) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public void setDisplayName(LocaleString s) {
		displayName = s;
	}

	public void setPrivacyType(long t) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public void setFilterControlType(String t) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	public void setSysField(boolean b) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
