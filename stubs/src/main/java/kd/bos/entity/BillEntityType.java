// Stand-in for the Kingdee platform's BillEntityType: a bill type, numbered by "billno", keyed by "id".
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BillEntityType extends MainEntityType {

	public BillEntityType(String name) {
		super(name);
	}

	public String getBillNo() {
		return "billno";
	}

	public IDataEntityProperty getPrimaryKey() {
		return getProperty("id");
	}
}
