// Stand-in for the Kingdee platform's DynamicObjectCollection: the rows of an entry, a java.util.List.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private DynamicObjectType rowType;
	private transient Object parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectType getDynamicObjectType() {
		return rowType;
	}

	public void setRowType(DynamicObjectType rowType) {
		this.rowType = rowType;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public int getRowCount() {
		return size();
	}

	public DynamicObject addNew() {
		if (rowType == null) {
			rowType = new EntryType("entryentity");
		}
		DynamicObject row = new DynamicObject(rowType);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		adopt(row);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		adopt(row);
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		rows.forEach(this::adopt);
		return super.addAll(rows);
	}

	@Override
	public boolean removeAll(Collection<?> rows) {
		if (rows == this) {
			boolean changed = !isEmpty();
			clear();
			return changed;
		}
		return super.removeAll(rows);
	}

	private void adopt(DynamicObject row) {
		if (row != null && parent != null) {
			row.setParent(parent);
		}
	}
}
