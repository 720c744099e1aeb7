// Stand-in for the Kingdee platform's EntryType: the row type of an entry (with seq); its table is named after the entity.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryType extends EntityType {

	public EntryType(String name) {
		super(name);
		propertyFor("seq", Integer.valueOf(0));
	}

	@Override
	public String getAlias() {
		String alias = getName();
		for (IDataEntityType t = getParent(); t != null; t = t.getParent()) {
			alias = t.getName() + "_" + alias;
		}
		return "t_" + alias;
	}
}
