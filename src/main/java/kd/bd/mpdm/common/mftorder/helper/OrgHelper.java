/*
 * Finds the purchasing org that serves a production org, using the org unit relation between the
 * produce and purchase views.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织相关取数
 */
public class OrgHelper {

	/** 采购职能 */
	private static final String VIEW_PURCHASE = "02";

	/** 生产职能 */
	private static final String VIEW_PRODUCE = "10";

	/**
	 * 为生产组织服务的采购组织（业务单元关系：采购职能 -> 生产职能），没有时返回 0
	 */
	public static long getPurchaseOrg(long orgId) {
		List<Long> purchaseOrgs = OrgUnitServiceHelper.getFromOrgs(VIEW_PRODUCE, orgId, VIEW_PURCHASE);
		// When several purchase orgs serve this org, the first one in the returned list wins.
		return purchaseOrgs.isEmpty() ? 0L : purchaseOrgs.get(0);
	}
}
