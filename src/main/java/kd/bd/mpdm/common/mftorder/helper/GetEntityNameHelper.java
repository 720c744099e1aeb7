/*
 * Asks BasicsRelationGainUtil which order entity a production domain uses, keyed by KEY_MFTORDER
 * in the basics relation setup.
 */
package kd.bd.mpdm.common.mftorder.helper;

import kd.bd.mpdm.common.basicsrelation.BasicsRelationConsts;
import kd.bd.mpdm.common.basicsrelation.BasicsRelationGainUtil;

/**
 * 按生产领域取工单实体（基础关系配置 mpdm_basicsrelation）
 */
public class GetEntityNameHelper {

	public static String getOrderEntityName(String productionDomain) {
		return BasicsRelationGainUtil.getEntityKeyByDomain(productionDomain, BasicsRelationConsts.KEY_MFTORDER);
	}
}
