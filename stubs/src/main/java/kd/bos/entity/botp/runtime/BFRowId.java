// Stand-in for the Kingdee platform's BFRowId: a row in a link: its table, bill, main table and entry row.
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRowId {
	private final Long tableId;
	private final Long billId;
	private final Long mainTableId;
	private final Long entryId;

	public BFRowId(Long tableId, Long billId, Long mainTableId, Long entryId) {
		this.tableId = tableId;
		this.billId = billId;
		this.mainTableId = mainTableId;
		this.entryId = entryId;
	}

	public Long getTableId() {
		return tableId;
	}

	public Long getBillId() {
		return billId;
	}

	public Long getMainTableId() {
		return mainTableId;
	}

	public Long getEntryId() {
		return entryId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BFRowId)) {
			return false;
		}
		BFRowId r = (BFRowId) o;
		return Objects.equals(tableId, r.tableId) && Objects.equals(billId, r.billId) && Objects.equals(entryId, r.entryId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableId, billId, entryId);
	}

	@Override
	public String toString() {
		return tableId + "/" + billId + "/" + mainTableId + "/" + entryId;
	}
}
