/*
 * Helpers for form plugins: writing a field value back inside the model's and object's init
 * brackets, switching a field's required flag and empty-value tip, opening a modal form that
 * receives a serialized tree node, resolving a main entity type from a dynamic object, and
 * clearing business-changed flags on entry fields. Each method works only on the view, model or
 * object passed in and keeps no state of its own.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ControlUtil {

	private ControlUtil() {

	}

	/**
	 * @param fv
	 * @param dm
	 * @param propertyValueCDDE
	 * @param propertyName
	 * @param oldObject
	 */
	public static void setOldValue(IFormView fv, IDataModel dm, DynamicObject propertyValueCDDE, String propertyName,
			Object oldObject) {
		// The set happens between beginInit and endInit on both the model and the object;
		// updateView then refreshes the field's control.
		dm.beginInit();
		if (propertyValueCDDE != null) {
			propertyValueCDDE.beginInit();
			propertyValueCDDE.set(propertyName, oldObject);
			propertyValueCDDE.endInit();
		}
		dm.endInit();
		fv.updateView(propertyName);

	}

	/**
	 * @param fv
	 * @param dm
	 * @param propertyValueCDDE
	 * @param propertyName
	 * @param oldObject
	 */
	public static void setOldValue(IFormView fv, IDataModel dm, DynamicObject propertyValueCDDE, String propertyName,
			Object oldObject, int row) {
		// Same as the other overload, except only the given row of the field is refreshed.
		dm.beginInit();
		if (propertyValueCDDE != null) {
			propertyValueCDDE.beginInit();
			propertyValueCDDE.set(propertyName, oldObject);
			propertyValueCDDE.endInit();
		}
		dm.endInit();
		fv.updateView(propertyName, row);

	}

	/**
	 * Returns quietly when the control is absent; the cast means a control that is not a FieldEdit
	 * throws ClassCastException. The tip is sent as item.emptytip through updateControlMetadata.
	 */
	public static void setControlMustInput(IFormView fv, String controlName, String tip, boolean isMustInput) {
		FieldEdit fieldEdit = (FieldEdit)fv.getControl(controlName);
		if (fieldEdit == null) {
			return;
		}
		IDataEntityProperty dp = fieldEdit.getProperty();
		FieldProp fieldProp = dp instanceof FieldProp ? (FieldProp)dp : null;
		BasedataProp basedataProp = dp instanceof BasedataProp ? (BasedataProp)dp : null;
		Map<String, String> itemMap = new HashMap<>();
		Map<String, Object> ctlMap = new HashMap<>();
		fieldEdit.setMustInput(isMustInput);
		itemMap.put("emptytip", tip);
		ctlMap.put("item", itemMap);
		fv.updateControlMetadata(controlName, ctlMap);
	}

	/**
	 * 按指定行索引设置某字段控件是否必填且相关属性
	 *
	 * @param fv
	 *            表单视图
	 * @param controlName
	 *            字段键
	 * @param tip
	 *            字段必填提示
	 * @param isMustInput
	 *            是否必填
	 * @param index
	 */
	public static void setControlMustInput(IFormView fv, String controlName, String tip, boolean isMustInput,
			int index) {
		// The control is looked up by row index, but the metadata update is still addressed by
		// control name only.
		FieldEdit fieldEdit = (FieldEdit)fv.getFlexControl(controlName, index);
		if (fieldEdit == null) {
			return;
		}
		IDataEntityProperty dp = fieldEdit.getProperty();
		FieldProp fieldProp = dp instanceof FieldProp ? (FieldProp)dp : null;
		BasedataProp basedataProp = dp instanceof BasedataProp ? (BasedataProp)dp : null;
		Map<String, String> itemMap = new HashMap<>();
		Map<String, Object> ctlMap = new HashMap<>();
		fieldEdit.setMustInput(isMustInput);
		itemMap.put("emptytip", tip);
		ctlMap.put("item", itemMap);
		fv.updateControlMetadata(controlName, ctlMap);
	}

	/**
	 * The tree node is serialized to JSON under customParmsName; closing the modal form calls back
	 * into the plugin with callbackKey.
	 */
	public static void showEntityFieldForm(TreeNode entityNode, String formId, String customParmsName,
			String callbackKey, IFormView fv, IFormPlugin plugin) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(formId);
		String nodesJson = SerializationUtils.toJsonString(entityNode);
		showParameter.getCustomParams().put(customParmsName, nodesJson);
		showParameter.setCloseCallBack(new CloseCallBack(plugin, callbackKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		fv.showForm(showParameter);
	}

	/**
	 * 获取实体实体类对象
	 * 
	 * @param entity
	 * @return
	 */
	public static MainEntityType getMainEntityType(DynamicObject entity) {
		// The object's primary key, as a string, is used as the entity number, so the object
		// passed must be keyed by an entity number; null input returns null.
		if (entity != null) {
			Object billentityPkValue = entity.getPkValue();
			MainEntityType dataEntityType = MetadataServiceHelper
					.getDataEntityType(billentityPkValue.toString());

			return dataEntityType;
		}
		return null;
	}

	/**
	 * 设置单据分录字段是否改变的状态
	 * 
	 * @param dataEntity
	 *            单据对象
	 * @param entryKey
	 *            分录实体 key
	 * @param entryProperties
	 *            字段 key 集合
	 */
	public static void setEntryFieldBizChanged(DynamicObject dataEntity, String entryKey,
			List<String> entryProperties) {
		// A null object, empty entry key or null name list returns without changing anything.
		if (dataEntity == null || StringUtils.isEmpty(entryKey) || entryProperties == null) {
			return;
		}
		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(entryKey);// 获取分录对象
		if (entryEntity == null || entryEntity.isEmpty()) {
			return;
		}
		for (DynamicObject dy : entryEntity) {
			IDataEntityType dt = dy.getDataEntityType();
			DataEntityPropertyCollection properties = dt.getProperties();
			for (String name : entryProperties) {
				IDataEntityProperty property = properties.get(name);
				if (property == null) {
					continue;
				}
				// Flags are cleared by property ordinal on every row; names not on the entry type
				// are skipped.
				int ordinal = property.getOrdinal();
				dy.getDataEntityState().setBizChanged(ordinal, false);
				// basedata field value property id
				if (property instanceof BasedataProp) {
					property = properties.get(name + "_id");
					java.util.Optional.ofNullable(property)
							.ifPresent(p -> dy.getDataEntityState().setBizChanged(p.getOrdinal(), false));
				}
			}
		}
	}
}
