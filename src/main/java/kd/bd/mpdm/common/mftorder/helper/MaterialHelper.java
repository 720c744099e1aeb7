/*
 * Follows a material production info record to its material and from there to the material's
 * baseunit reference.
 */
package kd.bd.mpdm.common.mftorder.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料相关取数
 */
public class MaterialHelper {

	/**
	 * 物料生产信息对应物料的基本单位
	 */
	public static DynamicObject getMaterialBizUnit(DynamicObject materialMftInfo) {
		// Every step is null-checked, so a null info, an unset masterid or an unset baseunit all
		// give null.
		DynamicObject material = materialMftInfo == null ? null : materialMftInfo.getDynamicObject("masterid");
		return material == null ? null : material.getDynamicObject("baseunit");
	}
}
