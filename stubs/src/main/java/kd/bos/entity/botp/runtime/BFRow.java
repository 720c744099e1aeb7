// Stand-in for the Kingdee platform's BFRow: a target row and the source row it was made from.
package kd.bos.entity.botp.runtime;

public class BFRow {
	private BFRowId id;
	private BFRowId sId;

	public BFRow() {
	}

	public BFRowId getId() {
		return id;
	}

	public void setId(BFRowId id) {
		this.id = id;
	}

	public BFRowId getSId() {
		return sId;
	}

	public void setSId(BFRowId sId) {
		this.sId = sId;
	}
}
