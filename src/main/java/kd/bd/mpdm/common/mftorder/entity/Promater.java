/*
 * Carries one component row of an operation material allocation: the BOM entry plus the operation
 * data it is assigned to. It is a plain holder with setters and getters and no logic. The String
 * and DynamicObject fields stay null until set. The two long ids default to 0 when never set, so 0
 * rather than null marks a missing id.
 */
package kd.bd.mpdm.common.mftorder.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工序物料分配的一行组件：BOM 分录与其工序信息（工序号、工序顺序、加工类型、工序、描述、工作中心、委外供应商、工序计划行、分配行）
 */
public class Promater {

	/**
	 * The operation number and sequence are stored as text, so any ordering or comparison done on
	 * them is by string.
	 */
	private String oprno;

	private String processseq;

	private String machiningtype;

	private DynamicObject workprocedure;

	private String operationdesc;

	/**
	 * Primitive long: an unset value reads as 0, never null.
	 */
	private long promaterEntryid;

	/**
	 * The BOM entry row itself, not its id, so callers can read the entry's fields directly.
	 */
	private DynamicObject bomEntry;

	private boolean jumplevel;

	/**
	 * Work center and outsourcing supplier are references; either may be null when the operation
	 * has none.
	 */
	private DynamicObject workcenter;

	private DynamicObject outsupply;

	/**
	 * The operation plan row id; it is 0 when the row is not linked to a plan.
	 */
	private long workplanid;

	public String getOprno() {
		return oprno;
	}

	public void setOprno(String oprno) {
		this.oprno = oprno;
	}

	public String getProcessseq() {
		return processseq;
	}

	public void setProcessseq(String processseq) {
		this.processseq = processseq;
	}

	public String getMachiningtype() {
		return machiningtype;
	}

	public void setMachiningtype(String machiningtype) {
		this.machiningtype = machiningtype;
	}

	public DynamicObject getWorkprocedure() {
		return workprocedure;
	}

	public void setWorkprocedure(DynamicObject workprocedure) {
		this.workprocedure = workprocedure;
	}

	public String getOperationdesc() {
		return operationdesc;
	}

	public void setOperationdesc(String operationdesc) {
		this.operationdesc = operationdesc;
	}

	public long getPromaterEntryid() {
		return promaterEntryid;
	}

	public void setPromaterEntryid(long promaterEntryid) {
		this.promaterEntryid = promaterEntryid;
	}

	public DynamicObject getBomEntry() {
		return bomEntry;
	}

	public void setBomEntry(DynamicObject bomEntry) {
		this.bomEntry = bomEntry;
	}

	public void setJumplevel(boolean jumplevel) {
		this.jumplevel = jumplevel;
	}

	public DynamicObject getWorkcenter() {
		return workcenter;
	}

	public void setWorkcenter(DynamicObject workcenter) {
		this.workcenter = workcenter;
	}

	public DynamicObject getOutsupply() {
		return outsupply;
	}

	public void setOutsupply(DynamicObject outsupply) {
		this.outsupply = outsupply;
	}

	public long getWorkplanid() {
		return workplanid;
	}

	public void setWorkplanid(long workplanid) {
		this.workplanid = workplanid;
	}
}
