/*
 * The extension point that the configured class implements; it is called once for each component
 * list entry together with its parent component list.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划展开组件清单的扩展点：配置（expandConfigMap 的 classpath）指定的实现类逐行处理组件清单分录
 */
public interface ICreateStockExpandPlugin {

	void setStockEntryByChild(DynamicObject stockEntry, DynamicObject stock);
}
