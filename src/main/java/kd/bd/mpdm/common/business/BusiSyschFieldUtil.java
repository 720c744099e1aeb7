/*
 * Copies values between fields of a form's data model: header fields by name and entry fields row
 * by row. Basedata targets keep only records that still exist in their base entity. setValue
 * copies every mapped pair, afterBindSetValue does so only for new bills, and propertyChanged
 * copies just the pair whose source field changed. All three paths end in setValueInternal, which
 * reads through getModelValue, filters basedata by existence queries and writes through
 * setModelValue. Header single-basedata writes then clear the business-changed flag of the field's
 * "_id" property.
 */
package kd.bd.mpdm.common.business;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据字段间拷贝赋值的处理工具；
 * 基础资料字段只拷贝目标基础资料中存在的数据。
 */
public class BusiSyschFieldUtil {

    /**
     * Used as the algo key for the DataSet query in getExistentPksFromSrcDObjColl.
     */
    private static final String algokey = BusiSyschFieldUtil.class.getName();
    
    /**
     * Tag passed to setModelValue only by the single-basedata branch; it turns on clearing of the
     * change flag for header fields.
     */
    private static final String FIELD_TYPE = "BasedataProp";
    
    /**
     * 是否为新建单据
     * 
     * @param view
     * @return true 为新单
     */
    public static Boolean isNewCreate(IFormView view) {
        // Defaults to true, so a model without a data entity counts as new.
        Boolean result = Boolean.TRUE;
        DynamicObject entity = view.getModel().getDataEntity();
        if (entity != null) {
            // Assumes a Long primary key; any other key type would fail this cast.
            Long pkValue = (Long)entity.getPkValue();
            if (pkValue != null && pkValue != 0L) {
                IDataEntityType dataEntityType = entity.getDataEntityType();
                String entityName = dataEntityType.getName();
                // A nonzero key with no stored row still counts as new, e.g. a bill that has been
                // given a key but never saved.
                return !QueryServiceHelper.exists(entityName, pkValue);
            }
        }
        return result;
    }
    
    /**
     * 获取系统字段值
     * 1、新单， 直接取0
     * 2、数据不存在， 直接取0
     * 
     * @param targetEntity
     * @param pkValue
     * @return Long 主键
     */
    public static Long getSysField(String targetEntity, Long pkValue) {
        // 为null 则新单
        Long targetResult = 0L;
        // Null and 0 both skip the query and return 0. For pk 123, the result is 123 if the row
        // exists and 0 otherwise.
        if (pkValue != null && pkValue != 0L) {
            boolean exists = QueryServiceHelper.exists(targetEntity, pkValue);
            if (exists) {
                targetResult = pkValue;
            }
        }
        return targetResult;
    }
    
    /**
     * 获取系统字段值
     * 1、新单， 直接取0
     * 2、数据不存在， 直接取0
     * 
     * @param targetEntity
     * @param sourceObj
     * @return Long 主键
     */
    public static Long getSysField(String targetEntity, DynamicObject sourceObj) {
        Long targetResult = 0L;
        if (sourceObj != null) {
            // Same Long key assumption as isNewCreate; a null source returns 0 without a query.
            Long pkValue = (Long)sourceObj.getPkValue();
            targetResult = getSysField(targetEntity, pkValue);
        }
        return targetResult;
    }
    
    /**
     * 根据实体获取当前集合内已存在于单据的pk
     * 目标单据内查询数据存在的对应集合内的值
     * @param targetEntityName
     * @param sourceColl
     * @return Long []
     */
    public static Long[] getExistentPksFromSrcDObjColl(String targetEntityName, DynamicObjectCollection sourceColl) {
        // Null or empty input returns an empty array without querying.
        if (CollectionUtils.isEmpty(sourceColl)) {
            return new Long[0];
        }
        List<Long> pkValuesByMulData = MulBaseDataUtils.getPkValuesByMulData(sourceColl);
        // Selects only ids that appear in the source collection, so any id missing from the target
        // entity drops out.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algokey, targetEntityName, "id",
            new QFilter[] {new QFilter("id", "in", pkValuesByMulData)}, null);
        // The set removes duplicate ids, and the returned order is that of the HashSet, not the
        // source collection.
        Set<Long> pks = new HashSet<>(8);
        dataSet.forEach(t -> pks.add(t.getLong("id")));
        // Closed after iteration to release the DataSet.
        dataSet.close();
        return pks.toArray(new Long[0]);
    }

    /**
     * 设置单据头值（适用新单）
     *
     * @param view         视图
     * @param fieldMap     单据头拷贝字段映射 key被拷贝字段 value拷贝字段
     * @param entryFieldMap 单据体拷贝字段映射
     */
    public static void setValue(IFormView view,
                                Map<String, String> fieldMap,
                                Map<String, List<Tuple<String, String>>> entryFieldMap) {
        IDataModel model = view.getModel();
        // Null or empty maps are skipped, so either part may be passed alone.
        if (!CollectionUtils.isEmpty(fieldMap)) {
            // 处理单据头字段
            for (Map.Entry<String, String> field : fieldMap.entrySet()) {
                setSingleValue(view, field.getKey(), field.getValue());
            }
        }
        if (!CollectionUtils.isEmpty(entryFieldMap)) {
            // 处理单据体字段
            for (Map.Entry<String, List<Tuple<String, String>>> entry : entryFieldMap.entrySet()) {
                String entryName = entry.getKey();
                List<Tuple<String, String>> fieldTuples = entry.getValue();
                for (Tuple<String, String> fieldTuple : fieldTuples) {
                    // Each tuple is applied to every existing row of its entry, and the row count
                    // is read once per tuple.
                    for (int rowCount = model.getEntryRowCount(entryName), i = 0; i < rowCount; i++) {
                        setSingleValue(view, fieldTuple.item1, fieldTuple.item2, i);
                    }
                }
            }
        }
    }

    /**
     * 设置单据头值DataBind调用
     *
     * @param view          视图
     * @param fieldMap      单据头拷贝字段映射 key被拷贝字段 value拷贝字段
     * @param entryFieldMap 单据体拷贝字段映射
     */
    public static void afterBindSetValue(IFormView view,
                                         Map<String, String> fieldMap,
                                         Map<String, List<Tuple<String, String>>> entryFieldMap) {
        // Copies only for new bills, so reopening a saved bill keeps its stored values.
        if (isNewCreate(view)) {
            setValue(view, fieldMap, entryFieldMap);
        }
    }
    
    /**
     * 属性改变接口
     * @param e
     * @param view
     * @param fieldMap
     * @param entryFieldMap
     */
    public static void propertyChanged(PropertyChangedArgs e,
                                       IFormView view,
                                       Map<String, String> fieldMap,
                                       Map<String, List<Tuple<String, String>>> entryFieldMap) {
        // 合并 entryFieldMap 方便 name 映射查询
        Map<String, String> entryFields = new HashMap<>(2);
        // Flattens all entries into a single map keyed by source field, so entry names are
        // dropped; if two entries use the same source field, the last put wins.
        if (!CollectionUtils.isEmpty(entryFieldMap)) {
            for (Map.Entry<String, List<Tuple<String, String>>> entry : entryFieldMap.entrySet()) {
                List<Tuple<String, String>> fieldList = entry.getValue();
                for (Tuple<String, String> fieldTuple : fieldList) {
                    entryFields.put(fieldTuple.item1, fieldTuple.item2);
                }
            }
        }
        // 处理单据头
        String name = e.getProperty().getName();
        // A header mapping takes precedence over an entry mapping with the same source name.
        if (!CollectionUtils.isEmpty(fieldMap) && fieldMap.containsKey(name)) {
            setSingleValue(view, name, fieldMap.get(name));
        } else if (!CollectionUtils.isEmpty(entryFields) && entryFields.containsKey(name)) {
            // 处理单据体
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            setSingleValue(view, name, entryFields.get(name), rowIndex);
        }
    }
    
    /**
     * 设置单据头单值
     * @param view
     * @param origField
     * @param targetField
     */
    public static void setSingleValue(IFormView view, String origField, String targetField) {
        // -1 is the row index that selects header access in getModelValue and setModelValue.
        setValueInternal(view, origField, targetField, -1);
    }
    
    /**
     * 设置指定行单据体单值
     * @param view
     * @param origField
     * @param targetField
     * @param rowIndex
     */
    public static void setSingleValue(IFormView view, String origField, String targetField, int rowIndex) {
        setValueInternal(view, origField, targetField, rowIndex);
    }

    /**
     * 字段赋值核心方法
     *
     * @param view       视图
     * @param origField  被拷贝字段
     * @param targetField 拷贝字段
     * @param rowIndex   行，单据头设置传入-1
     */
    private static void setValueInternal(IFormView view, String origField, String targetField, int rowIndex) {
        IDataModel model = view.getModel();
        // Empty field names make the call a no-op.
        if (StringUtils.isEmpty(origField) || StringUtils.isEmpty(targetField)) {
            return;
        }
        // If the target name is not a property of the entity type, the lookup result matches
        // neither instanceof check, and the value is copied unchanged.
        IDataEntityProperty targetEntityProp = model.getDataEntityType().findProperty(targetField);
        Object modelValue = getModelValue(model, origField, rowIndex);
        if (targetEntityProp instanceof BasedataProp) {

            // 检查基础资料字段有效性
            DynamicObject origObj = (DynamicObject)modelValue;
            Object targetResult = null;
            if (origObj != null) {
                String entityName = ((BasedataProp)targetEntityProp).getBaseEntityId();
                // If the source record no longer exists in the target's base entity, for example
                // because it was deleted, the target is set to null rather than left unchanged.
                boolean exists = QueryServiceHelper.exists(entityName, origObj.getPkValue());
                if (exists) {
                    targetResult = origObj;
                }
            }
            // Only this branch passes FIELD_TYPE, so change-flag clearing applies only to header
            // single-basedata fields.
            setModelValue(model, targetField, targetResult, rowIndex, FIELD_TYPE);
        } else if (targetEntityProp instanceof MulBasedataProp) {
            // 多基础资料
            String baseEntityId = ((MulBasedataProp)targetEntityProp).getBaseEntityId();
            DynamicObjectCollection origColl = (DynamicObjectCollection)modelValue;
            // For example, if the source holds ids 1, 2 and 3 and only 1 and 3 exist, the target
            // receives the key array [1, 3].
            Long[] existentPks = getExistentPksFromSrcDObjColl(baseEntityId, origColl);
            setModelValue(model, targetField, existentPks, rowIndex, null);
        } else {
            // Fields that are not basedata are copied as read, including null.
            setModelValue(model, targetField, modelValue, rowIndex, null);
        }
    }
    
    /**
     * 获取字段值，单据头传入行-1
     * @param model
     * @param field
     * @param rowIndex
     * @return
     */
    private static Object getModelValue(IDataModel model, String field, int rowIndex) {
       // A row index of 0 or more reads the entry row; any negative value reads the header.
       return rowIndex >= 0 ? model.getValue(field, rowIndex) : model.getValue(field);
    }
    
    /**
     * 字段赋值，单据头基础资料字段赋值后不弹出提醒
     * @param model
     * @param field
     * @param value
     * @param rowIndex
     */
    private static void setModelValue(IDataModel model, String field, Object value, int rowIndex, String fieldType) {
        if (rowIndex >= 0) {
            model.setValue(field, value, rowIndex);
        } else {
            model.setValue(field, value);
            // Entry-row writes never clear the flag, only header writes tagged with FIELD_TYPE.
            if (FIELD_TYPE.equals(fieldType)) {
                // 不弹出提醒
                setExitWithOutReminder(model, field);
            }
        }
    }
    
    /**
     * 拷贝赋值不弹出提醒
     * @param model
     * @param field
     */
    private static void setExitWithOutReminder(IDataModel model, String field) {
        DynamicObject dyo = model.getDataEntity();
        // 清除该字段 _id 属性的业务变更标记
        DynamicProperty baseDataProp = dyo.getDynamicObjectType().getProperty(field + "_id");
        // Marks that property as not business-changed, so the copied value is not recorded as a
        // user edit.
        dyo.getDataEntityState().setBizChanged(baseDataProp.getOrdinal(), false);
    }
    
}
