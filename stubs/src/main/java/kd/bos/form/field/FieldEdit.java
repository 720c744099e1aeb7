// Stand-in for the Kingdee platform's FieldEdit: the control of a field, with its must-input and visible state.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	private IDataEntityProperty property;
	private boolean mustInput;
	private boolean visible = true;

	public IDataEntityProperty getProperty() {
		return property;
	}

	public void setProperty(IDataEntityProperty property) {
		this.property = property;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(String stateKey, boolean visible) {
		this.visible = visible;
	}
}
