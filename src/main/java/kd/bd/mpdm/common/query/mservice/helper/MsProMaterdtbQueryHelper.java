/*
 * Finds the operation material allocation for one BOM and process route pair.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工序物料分配（pdm_promaterdtb）查询
 */
public class MsProMaterdtbQueryHelper {

	public static final String ENTITY = "pdm_promaterdtb";

	/**
	 * BOM 与工艺路线对应的工序物料分配；没有返回 null
	 */
	public static DynamicObject getRoutMaterialDtbFromCache(Long bomId, Long processRouteId) {
		// Both conditions must hold, so a record is matched only when its bom and its processroute
		// both equal the arguments.
		QFilter filter = new QFilter("bom", "=", bomId);
		filter.and(new QFilter("processroute", "=", processRouteId));
		// Only the id field is loaded; callers that need more must load the record again.
		return BusinessDataServiceHelper.loadSingleFromCache(ENTITY, "id", new QFilter[] { filter });
	}
}
