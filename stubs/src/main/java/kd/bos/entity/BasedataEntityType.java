// Stand-in for the Kingdee platform's BasedataEntityType. Types are learned from use, so the stand-in registers
// every entity with this one class, which also answers as a bill type.
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

	public BasedataEntityType(String name) {
		super(name);
	}

	public String getNameProperty() {
		return "name";
	}
}
