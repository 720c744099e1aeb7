// Stand-in for the model the Kingdee platform hands a form plug-in: the form's bill held in memory. A field of an
// entry is read and written on the given row, or on the focused row (the first) when no row is given.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class InMemoryDataModel implements IDataModel {
	private final DynamicObject dataEntity;
	private boolean dataChanged;

	public InMemoryDataModel(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public boolean isDataChanged() {
		return dataChanged;
	}

	@Override
	public void setDataChanged(boolean changed) {
		dataChanged = changed;
	}

	@Override
	public void beginInit() {
	}

	@Override
	public void endInit() {
	}

	@Override
	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	@Override
	public DynamicObjectType getDataEntityType() {
		return dataEntity.getDataEntityType();
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String key) {
		return dataEntity.getDynamicObjectCollection(key);
	}

	@Override
	public int getEntryRowCount(String key) {
		return getEntryEntity(key).size();
	}

	@Override
	public DynamicObject getEntryRowEntity(String key, int row) {
		DynamicObjectCollection rows = getEntryEntity(key);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}

	@Override
	public Object getValue(String key) {
		return getValue(key, 0);
	}

	@Override
	public Object getValue(String key, int row) {
		DynamicObject holder = holder(key, row);
		return holder == null ? null : holder.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		setValue(key, value, 0);
	}

	@Override
	public void setValue(String key, Object value, int row) {
		DynamicObject holder = holder(key, row);
		if (holder != null) {
			holder.set(key, value);
			dataChanged = true;
		}
	}

	/** The head when it has the field, else the row of the entry that has it. */
	private DynamicObject holder(String key, int row) {
		if (dataEntity.getDataEntityType().getProperty(key) != null) {
			return dataEntity;
		}
		String entry = entryOf(dataEntity.getDataEntityType(), key);
		return entry == null ? dataEntity : getEntryRowEntity(entry, row);
	}

	/** The key of the entry whose rows have this field. */
	public static String entryOf(DynamicObjectType type, String field) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				DynamicObjectType item = ((EntryProp) p).getItemType();
				if (item.getProperty(field) != null) {
					return p.getName();
				}
			}
		}
		return null;
	}
}
