// Stand-in for the Kingdee platform's multi-base-data value: rows holding the referenced record in "fbasedataid".
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
	private static final long serialVersionUID = 1L;
}
