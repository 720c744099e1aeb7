// Stand-in for the Kingdee platform's BasedataProp: a reference to a record of another entity, kept by id.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
	String baseEntityId;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}
}
