/*
 * Reads page-version control records from mpdm_worktypectrl and the bill type's own control
 * settings to work out which fields of an entity are required or hidden. It then applies those
 * settings to form controls. Field keys are qualified with their entry path, such as
 * entry.subentry.field, by getPreStr. The query methods merge in must-input fields from
 * getMustInputKeys, so bill-type requirements sit alongside page-version ones.
 * getWorktypectrlField turns rows into code sets 1 to 4, which showDataWithCardType passes to
 * setWorkCardFiledView to toggle must-input and visibility on each control. Two small helpers
 * total standard hours per version and look up the process sequence of an entry row.
 */
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillTypeControlInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BillTypeDifferentialHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 页面控制公共方法
 */
public class WorkcardDataInfoUtils {

    private static final Log logger = LogFactory.getLog(WorkcardDataInfoUtils.class);

    /**
     * Per-thread map from a "worktypectrlId_entityNumber" key to a map of field key to field name,
     * read and written only by getMustInputField.
     */
    private static final ThreadLocal<Map<String, Map<String, String>>> mustInputFieldThreadLocal = new ThreadLocal<>();


    /**
     * Only static helpers are offered, so no instance is ever created.
     */
    private WorkcardDataInfoUtils() {
    }

    /**
     * 根据页面版本查询隐藏的字段
     *
     * @param worktypectrlId
     * @param entityNumber
     * @return
     */
    public static Set<String> getHiddlenField(long worktypectrlId, String entityNumber) {
        // Holds the subentry "field" values of rows flagged ishide. A field listed by several rows
        // appears once.
        Set<String> hiddlenSet = new HashSet<>(16);
        QFilter filter = new QFilter("id", "=", worktypectrlId);
        // All conditions must hold on the same row: the control record id, the entry whose
        // basedata equals the entity number, and (next line) a subentry flagged hidden.
        filter.and(new QFilter("entryentity.basedata", "=", entityNumber));
        filter.and(new QFilter("entryentity.subentryentity.ishide", "=", Boolean.TRUE));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryWorktypectrlishide", "mpdm_worktypectrl", "id,entryentity.subentryentity.fieldname,entryentity.subentryentity.field",
                new QFilter[]{filter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fieldname = row.getString("entryentity.subentryentity.field");
                hiddlenSet.add(fieldname);
            }

        }
        logger.info("hiddlenSet---" + hiddlenSet.toString());
        return hiddlenSet;
    }


    /**
     * 根据页面版本查询必填的字段
     *
     * @param worktypectrlId
     * @param entityNumber
     * @return
     */
    public static Map<String, String> getMustInputField(long worktypectrlId, String entityNumber) {
        // The per-thread map is created on first use in the current thread.
        Map<String, Map<String, String>> map = mustInputFieldThreadLocal.get();
        if (map == null) {
            map = new HashMap<String, Map<String, String>>();
            mustInputFieldThreadLocal.set(map);
        }
        // Key example: id 1001 and entity "abc" give "1001_abc".
        String keyString = String.valueOf(worktypectrlId) + "_" + entityNumber;
        Map<String, String> mustInputMap = map.get(keyString);
        if (mustInputMap != null) return mustInputMap;

        mustInputMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "=", worktypectrlId);
        filter.and(new QFilter("entryentity.basedata", "=", entityNumber));
        filter.and(new QFilter("entryentity.subentryentity.mustinput", "=", Boolean.TRUE));
        //获取要键字段
        Map<String, String> mustInputKeys = getMustInputKeys(entityNumber);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryWorktypectrlmustinput", "mpdm_worktypectrl", "id,entryentity.subentryentity.fieldname,entryentity.subentryentity.field",
                new QFilter[]{filter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String field = row.getString("entryentity.subentryentity.field");
                String fieldname = row.getString("entryentity.subentryentity.fieldname");
                // A later row for the same field key overwrites the name stored by an earlier one.
                mustInputMap.put(field, fieldname);
            }
        }
        //必填的字段
        for (Map.Entry<String, String> mustKey : mustInputKeys.entrySet()) {
            String key = mustKey.getKey(); //key

            // The page version's field name wins. A bill-type must-input field is only added when
            // the page version did not already list it.
            if (!mustInputMap.containsKey(key)) {
                mustInputMap.put(key, mustKey.getValue());
            }
        }
        map.put(keyString, mustInputMap);
        // The per-thread map is cleared right after the entry is stored, so the ThreadLocal holds
        // nothing once this method returns.
        mustInputFieldThreadLocal.remove();
        return mustInputMap;
    }

    /**
     * 据页面版本查询,根据页面版本设置控制,设置必填的字段
     *
     * @param entityNumber
     * @return
     */
    public static Map<Long, Map<String, String>> getMustInputSetField(Set<Long> worktypectrlIdSet, String entityNumber) {
        // Groups must-input subentry rows by control record id. An id in the set with no matching
        // rows gets no entry at all.
        Map<Long, Map<String, String>> mustInputMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", worktypectrlIdSet);
        filter.and(new QFilter("entryentity.basedata", "=", entityNumber));
        filter.and(new QFilter("entryentity.subentryentity.mustinput", "=", Boolean.TRUE));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryWorktypectrlmustinput", "mpdm_worktypectrl", "id,entryentity.subentryentity.fieldname,entryentity.subentryentity.field",
                new QFilter[]{filter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long ctrlid = row.getLong("id");
                String field = row.getString("entryentity.subentryentity.field");
                String fieldname = row.getString("entryentity.subentryentity.fieldname");
                // The first row for an id creates its inner map, and later rows for that id add to
                // it.
                if (mustInputMap.containsKey(ctrlid)) {
                    Map<String, String> map = mustInputMap.get(ctrlid);
                    map.put(field, fieldname);
                } else {
                    Map<String, String> tempMap = new HashMap<>(16);
                    tempMap.put(field, fieldname);
                    mustInputMap.put(ctrlid, tempMap);
                }
            }
        }
        logger.info("mustInputMap---" + mustInputMap.toString());
        Map<String, String> mustInputKeys = getMustInputKeys(entityNumber);
        //设置必填的字段
        Map<Long, Map<String, String>> resultMustInputMap = new HashMap<>(mustInputMap.size());
        // Bill-type must-input keys are merged into each id's map without replacing names already
        // set. The inner maps are changed in place and stored in the result as the same objects.
        for (Map.Entry<Long, Map<String, String>> mmap : mustInputMap.entrySet()) {
            Map<String, String> mvalue = mmap.getValue();

            for (Map.Entry<String, String> mustKey : mustInputKeys.entrySet()) {
                String key = mustKey.getKey(); //key
                if (!mvalue.containsKey(key)) {
                    mvalue.put(key, mustKey.getValue());
                }
            }
            resultMustInputMap.put(mmap.getKey(), mvalue);
        }

        return resultMustInputMap;
    }


    /**
     * 根据页面版本查询字段和控制
     * 1:必填,2非必填,3隐藏,4显示
     *
     * @param entityNumber
     * @return
     */
    public static Map<String, Map<String, Set<String>>> getWorktypectrlField(Set<Long> worktypectrlIdSet, String entityNumber) {
        // The result is keyed by the control id as a string, then by code 1 to 4, and each code
        // holds the field keys with that setting.
        Map<String, Map<String, Set<String>>> resultMap = new HashMap<String, Map<String, Set<String>>>(16);
        QFilter filter = new QFilter("id", "in", worktypectrlIdSet);
        filter.and(new QFilter("entryentity.basedata", "=", entityNumber));

        Map<String, String> mustInputKeys = getMustInputKeys(entityNumber);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getWorktypectrlField", "mpdm_worktypectrl",
                "id,entryentity.subentryentity.fieldname,entryentity.subentryentity.field,entryentity.subentryentity.mustinput,entryentity.subentryentity.ishide",
                new QFilter[]{filter}, "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String field = row.getString("entryentity.subentryentity.field");
                // Rows with a blank field key are skipped, so no empty key lands in a code set.
                if (StringUtils.isBlank(field)) {
                    continue;
                }

                Boolean ismust = Boolean.FALSE;
                // A field that the bill type itself marks must-input is classed as required even
                // when this row's mustinput is false.
                if (mustInputKeys.containsKey(field)) {
                    ismust = Boolean.TRUE;
                }

                String id = row.getString("id");
                boolean mustinput = row.getBoolean("entryentity.subentryentity.mustinput");
                boolean ishide = row.getBoolean("entryentity.subentryentity.ishide");
                // Each row puts its field in one of code 1 (required) or 2 (not required), and in
                // one of code 3 (hidden) or 4 (shown). Example: mustinput false, not a bill-type
                // key, ishide true gives sets 2 and 3.
                if (resultMap.containsKey(id)) {
                    Map<String, Set<String>> fset = resultMap.get(id);
                    if (mustinput == false && ismust == false) {
                        addSetData(fset, field, "2");
                    } else {
                        addSetData(fset, field, "1");
                    }

                    if (ishide == true) {
                        addSetData(fset, field, "3");
                    } else {
                        addSetData(fset, field, "4");
                    }
                } else {
                    Map<String, Set<String>> tempMap = new HashMap<String, Set<String>>(16);
                    if (mustinput == false && ismust == false) {
                        addSetData(tempMap, field, "2");
                    } else {
                        addSetData(tempMap, field, "1");
                    }
                    if (ishide == true) {
                        addSetData(tempMap, field, "3");
                    } else {
                        addSetData(tempMap, field, "4");
                    }
                    resultMap.put(id, tempMap);

                }
            }
        }

        return resultMap;
    }

    /**
     * Adds the field to the set stored under the code, creating that set on first use.
     */
    private static void addSetData(Map<String, Set<String>> fset, String field, String key) {
        if (fset.containsKey(key)) {
            Set<String> set = fset.get(key);
            set.add(field);
        } else {
            Set<String> sset = new HashSet<>(16);
            sset.add(field);
            fset.put(key, sset);
        }

    }

    /**
     * @param model             界面模型
     * @param view              界面
     * @param worktypectrlId    页面版本Id
     * @param entityNumber      当前单据号
     */
    public static void showDataWithCardType(IDataModel model, IFormView view, Object worktypectrlId, String entityNumber) {
        // Loads the control record through the cache. When no record is found, the view is left
        // unchanged.
        DynamicObject typectrl = BusinessDataServiceHelper.loadSingleFromCache(worktypectrlId, "mpdm_worktypectrl");
        //根据类型中设置字段设置字段值
        if (typectrl != null) {
            Set<Long> worktypectrlIdSet = new HashSet<>(16);
            Long typeId = (Long) typectrl.getPkValue();
            worktypectrlIdSet.add(typeId);
            //根据页面工卡类型查询字段
            Map<String, Map<String, Set<String>>> fieldMap = WorkcardDataInfoUtils.getWorktypectrlField(worktypectrlIdSet, entityNumber);

            if (fieldMap != null && !fieldMap.isEmpty()) {
                // getWorktypectrlField keys its result by the id as a string, so the Long is
                // converted with toString to look it up.
                Map<String, Set<String>> typeMap = fieldMap.get(typeId.toString());
                for (Map.Entry<String, Set<String>> map : typeMap.entrySet()) {
                    String key = map.getKey(); //key
                    Set<String> value = map.getValue();
                    // Each non-empty code set is applied to the view in a single call.
                    if (value != null && !value.isEmpty()) {
                        WorkcardDataInfoUtils.setWorkCardFiledView(view, key, value);
                    }
                }
            }
        }
    }

    /**
     * 批量设置字段或者实体的属性
     *
     * @param view
     * @param type
     * @param fieldSet
     */
    public static void setWorkCardFiledView(IFormView view, String type, Set<String> fieldSet) {
        //加入字段
        for (String field : fieldSet) { //运用迭代器轮询集合
            // Path-qualified keys are cut to their last segment before the control lookup. For
            // example, "entry.subentry.qty" becomes "qty" and "entry.qty" becomes "qty". Keys with
            // more than three segments are kept whole.
            String[] split = field.split("\\.");
            switch (split.length) {
                case 1:
                    // 单据字段
                    field = split[0];
                    break;
                case 2:
                    // 单据分录行表+字段
                    field = split[1];
                    break;
                case 3:
                    // 单据分录子页签+字段
                    field = split[2];
                    break;
                default:
                    break;
            }
            Control control = view.getControl(field);
            // Entry grids are skipped, so only field controls get must-input and visibility
            // changes.
            if (control instanceof EntryGrid) { //分录控制
                continue;
            } else {//字段控制
                FieldEdit cellEdit = (FieldEdit) control;
                // A field with no control on the view is ignored.
                if (cellEdit != null) {
                    // Code 1 sets must-input, 2 clears it, 3 hides the field and 4 shows it. Any
                    // other code does nothing.
                    switch (type) {
                    case "1":
                        cellEdit.setMustInput(true);
                        break;
                    case "2":
                        cellEdit.setMustInput(false);
                        break;
                    case "3":
                        cellEdit.setVisible("", false);
                        break;
                    case "4":
                        cellEdit.setVisible("", true);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }


    /**
     * 设置加载字段
     *
     * @param entityNum
     */
    public static void setPreparePropertyFieldKeys(PreparePropertysEventArgs e, String entityNum) {
        // Adds to the event's field keys each entity field that has an entry in the bill type's
        // control infos. Fields without such an entry are not added.
        Map<String, BillTypeControlInfo> fieldMap = BillTypeDifferentialHelper.getFullControlInfos(entityNum);
        Map<String, IDataEntityProperty> allFieldMap = EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
        Set<Map.Entry<String, IDataEntityProperty>> allFieldSet = allFieldMap.entrySet();
        for (Map.Entry<String, IDataEntityProperty> entry : allFieldSet) {
            String fieldNum = entry.getKey();
            BillTypeControlInfo info = fieldMap.get(fieldNum);
            if (info != null) {
                IDataEntityProperty dataEntityProperty = entry.getValue();
                IDataEntityType dataEntityType = dataEntityProperty.getParent();
                String pFieldNum = dataEntityType.getName();
                //分录字段 子页签字段
                if (pFieldNum != null && !pFieldNum.equals(entityNum)) {
                    fieldNum = getPreStr(dataEntityType, entityNum, fieldNum);
                    e.getFieldKeys().add(fieldNum);
                } else {
                    e.getFieldKeys().add(fieldNum);
                }
            }

        }

    }

    /**
     * 获取面关键字段
     *
     * @param entityNum
     */
    public static Map<String, String> getMustInputKeys(String entityNum) {
        // Maps the path-qualified key of each field whose bill-type control info is must-input to
        // the field name from that info. Fields without control info, or not must-input, are left
        // out.
        Map<String, String> mustInputSet = new HashMap<>(16);
        //获取单据设置必填字段
        Map<String, BillTypeControlInfo> fieldMap = BillTypeDifferentialHelper.getFullControlInfos(entityNum);
        Map<String, IDataEntityProperty> allFieldMap = EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
        Set<Map.Entry<String, IDataEntityProperty>> allFieldSet = allFieldMap.entrySet();
        for (Map.Entry<String, IDataEntityProperty> entry : allFieldSet) {
            String fieldNum = entry.getKey();
            BillTypeControlInfo info = fieldMap.get(fieldNum);
            //必填的字段
            if (info != null) {
                IDataEntityProperty dataEntityProperty = entry.getValue();
                IDataEntityType dataEntityType = dataEntityProperty.getParent();
                String pFieldNum = dataEntityType.getName();
                //分录字段 子页签字段
                if (pFieldNum != null && !pFieldNum.equals(entityNum)) {
                    fieldNum = getPreStr(dataEntityType, entityNum, fieldNum);
                }
                if (info.isMustInput()) {
                    String fieldName = info.getFieldName();
                    mustInputSet.put(fieldNum, fieldName);
                }
            }

        }
        return mustInputSet;
    }

    /**
     * 找到前缀加上字段
     *
     * @param dataEntityType
     * @param formNum
     * @param retFieldNum
     * @return
     */
    public static String getPreStr(IDataEntityType dataEntityType, String formNum, String retFieldNum) {
        // Walks up the parent types, prefixing each type name, until it reaches the type named
        // formNum or a type with a null name. Example: field qty in subentry "sub" of entry "ent"
        // of bill "bill" goes "qty", then "sub.qty", then "ent.sub.qty", and stops at "bill".
        String pFieldNum = dataEntityType.getName();
        if (pFieldNum != null && !pFieldNum.equals(formNum)) {
            String newFielNum = pFieldNum + "." + retFieldNum;
            IDataEntityType pDataEntityType = dataEntityType.getParent();
            return getPreStr(pDataEntityType, formNum, newFielNum);
        }
        return retFieldNum;
    }

    /**
     * Adds standardhours to the running total kept for vid, or stores it as the first total.
     * Example: 2.5 then 1.5 for the same vid leave 4.0.
     */
    public static void getPageHour(Map<Long, BigDecimal> pagehourmap, Long vid, BigDecimal standardhours) {
        if (pagehourmap.containsKey(vid)) {
            BigDecimal sumstandardhours = pagehourmap.get(vid);
            sumstandardhours = sumstandardhours.add(standardhours);
            pagehourmap.put(vid, sumstandardhours);
        } else {
            pagehourmap.put(vid, standardhours);
        }
    }

    /**
     * Returns the processseq of the first entry row whose pageversionid equals vid. When no row
     * matches, it returns "1", which also holds when vid is null.
     */
    public static String getEntryProcessseq(DynamicObjectCollection entryentity, Long vid) {
        String processseq = "1";
        for (DynamicObject erow : entryentity) {
            Long pageversionid = erow.getLong("pageversionid");
            if (pageversionid.equals(vid)) {
                processseq = erow.getString("processseq");
                break;
            }
        }
        return processseq;
    }
}
