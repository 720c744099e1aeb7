/*
 * Carries, for one operation entry id, the earliest and latest times (min and max), which the
 * class comment reads as the actual start and finish.
 */
package kd.bd.mpdm.common.manuftech.bean;

import java.util.Date;

/**
 * @description : 工序汇报节点开工时间：工序ID、实际开工时间、实际完工时间
 */
public class ManuFetchEntryBean {

	private Long oprEntry;

	/**
	 * Stays null until set; nothing here checks that min is not later than max.
	 */
	private Date min;

	private Date max;

	public Long getOprEntry() {
		return oprEntry;
	}

	public void setOprEntry(Long oprEntry) {
		this.oprEntry = oprEntry;
	}

	public Date getMin() {
		return min;
	}

	public void setMin(Date min) {
		this.min = min;
	}

	public Date getMax() {
		return max;
	}

	public void setMax(Date max) {
		this.max = max;
	}
}
