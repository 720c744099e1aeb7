// Stand-in for the Kingdee platform's DynamicProperty: one property of a type, learned from the values set on it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
	protected String name;
	protected String alias;
	protected LocaleString displayName;
	int ordinal;
	IDataEntityType parent;
	/** The class of the values seen on this property (decides the default of an unset value). */
	Class<?> valueClass;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public Class<?> getValueClass() {
		return valueClass;
	}

	@Override
	public String toString() {
		return name;
	}
}
