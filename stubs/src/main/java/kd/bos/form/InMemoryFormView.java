// Stand-in for the view the Kingdee platform hands a form plug-in: the form's model, its controls (one per field or
// entry that the bill has) and what the code did to the form (enable states, tips, shown forms, metadata,
// refreshes), held in memory.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.InMemoryDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;

public class InMemoryFormView implements IFormView {
	private final IDataModel model;
	private final Map<String, Control> controls = new HashMap<>();
	private final Map<String, Boolean> enabled = new HashMap<>();
	private final List<String> tips = new ArrayList<>();
	private final List<FormShowParameter> shownForms = new ArrayList<>();
	private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
	private final List<String> updatedViews = new ArrayList<>();

	public InMemoryFormView(IDataModel model) {
		this.model = model;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public Control getControl(String key) {
		Control control = controls.get(key);
		if (control != null) {
			return control;
		}
		DynamicObjectType type = model.getDataEntityType();
		IDataEntityProperty prop = type.getProperty(key);
		String entry = InMemoryDataModel.entryOf(type, key);
		if (prop == null && entry != null) {
			prop = ((EntryProp) type.getProperty(entry)).getItemType().getProperty(key);
		}
		if (prop instanceof EntryProp) {
			control = new EntryGrid();
		} else if (prop != null) {
			FieldEdit edit = new FieldEdit();
			edit.setProperty(prop);
			edit.setEntryKey(entry);
			control = edit;
		} else {
			return null;
		}
		control.setKey(key);
		control.setView(this);
		control.setModel(model);
		controls.put(key, control);
		return control;
	}

	@Override
	public Control getFlexControl(String key, int row) {
		return getControl(key);
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			enabled.put(key, enable);
		}
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		for (String key : keys) {
			enabled.put(key + "#" + row, enable);
		}
	}

	/** The enable state the code gave the field (on a row: key#row), or null. */
	public Boolean getEnable(String key) {
		return enabled.get(key);
	}

	@Override
	public void showForm(FormShowParameter parameter) {
		shownForms.add(parameter);
	}

	public List<FormShowParameter> getShownForms() {
		return shownForms;
	}

	@Override
	public void showTipNotification(String message) {
		tips.add(message);
	}

	public List<String> getTips() {
		return tips;
	}

	@Override
	public void updateControlMetadata(String key, Map<String, Object> meta) {
		controlMetadata.put(key, meta);
	}

	public Map<String, Object> getControlMetadata(String key) {
		return controlMetadata.get(key);
	}

	@Override
	public void updateView(String key) {
		updatedViews.add(key);
	}

	@Override
	public void updateView(String key, int row) {
		updatedViews.add(key + "#" + row);
	}

	public List<String> getUpdatedViews() {
		return updatedViews;
	}
}
