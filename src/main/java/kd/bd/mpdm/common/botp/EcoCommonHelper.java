/*
 * Copies field values from one DynamicObject to another, skipping fields with no name, names in
 * the exclusion set, the multilanguage text field and fields with no display name.
 * putHeadProperties copies only non-entry fields. putAllProperties also walks entry collections,
 * recursing row by row. Both rebuild multi-base-data fields: the new collection has the target's
 * row type, and each row points to a new base data object that carries only the source primary
 * key. Other fields are passed to set as they are.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class EcoCommonHelper {

    /**
     * 把源单单头字段值传给目标单头字段
     * 
     * @param srcObject
     * @param targetObject
     */
    public static void putHeadProperties(DynamicObject srcObject, DynamicObject targetObject,
        Set<String> unIncludeFieldSet) {


        DataEntityPropertyCollection properties = srcObject.getDynamicObjectType().getProperties();

        // The target's entity name is read once and later used to create a holder object, whose
        // collection gives the rebuilt multi-base-data rows the target's row type.
        String entityName = getEntityName(targetObject);

        for (IDataEntityProperty prop : properties) {
            String proname = prop.getName();


            if (StringUtils.isEmpty(proname) || (unIncludeFieldSet != null && unIncludeFieldSet.contains(proname))
                || isMulLanguaueText(proname)) {
                continue;
            }
            // 字段别名为空时不传递；界面字段名称为空，则该字段为复制页面非公开字段
            if (StringUtils.isEmpty(prop.getAlias()) || prop.getDisplayName() == null) {
                continue;
            }

            // Entry collections are never copied here; only putAllProperties descends into them.
            if (prop instanceof EntryProp) {
                continue;
            }

            // Fields the target does not declare are skipped silently, so a narrower target type
            // receives only the overlapping fields.
            if (!targetObject.containsProperty(proname)) {
                continue;
            }

            if (prop instanceof MulBasedataProp) {
                Object sourceData = srcObject.get(proname);
                Object targetData = null;
                // When the source value is not a multi-base-data collection, for example null, the
                // target gets a new empty collection rather than null.
                if (sourceData instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection sourceColl = (MulBasedataDynamicObjectCollection)sourceData;
                    if (sourceColl.isEmpty()) {
                        // An empty source collection is handed to set as it is, instead of
                        // building a new one.
                        targetData = sourceColl;
                    } else {
                        List<Object> baseDataObjectList = new ArrayList<>(sourceColl.size());
                        for (int i = 0; i < sourceColl.size(); i++) {
                            DynamicObject dy = sourceColl.get(i);
                            // Each source row holds its referenced base data object under
                            // "fbasedataid"; that object, possibly null, is kept in row order.
                            baseDataObjectList.add(dy.getDynamicObject("fbasedataid"));
                        }
                        targetData = getEntryMulBaseDataDyColl(entityName, baseDataObjectList, proname,
                            getSubCollEntityName(targetObject, prop));
                    }
                } else {
                    targetData = getNullColl();
                }
                targetObject.set(proname, targetData);
            } else {
                // Plain fields pass the source value directly to set, so single base data
                // references and other nested objects are not rebuilt.
                targetObject.set(proname, srcObject.get(proname));
            }
        }
    }
    
    /**
     * 复制多基础数据申明控件子集合
     * 
     * @param entityName
     * @param fieldValueIds
     * @param fieldName
     * @param mulBasedataEntity
     * @return
     */
    public static DynamicObjectCollection getEntryMulBaseDataDyColl(String entityName, List<Object> fieldValueIds,
        String fieldName, String mulBasedataEntity) {
        // The blank holder of entityName exists only to supply an empty collection for fieldName
        // with the correct row type; the holder itself is discarded.
        DynamicObject holderDy = ORM.create().newDynamicObject(entityName);
        return getMulBaseDataDyColl(holderDy, fieldValueIds, fieldName, mulBasedataEntity);
    }

    private static DynamicObjectCollection getMulBaseDataDyColl(DynamicObject holderDy, List<Object> fieldValueIds,
        String fieldName, String mulBasedataEntity) {
        DynamicObjectCollection dyColl = holderDy.getDynamicObjectCollection(fieldName);
        DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
        // Worked example: a list [A, null, C] yields two rows, one for A and one for C, because
        // null entries are skipped, so the result can be shorter than the input.
        for (int i = 0; i < fieldValueIds.size(); i++) {
            DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
            // A fresh object of the referenced base data entity gets only its id set from the
            // source primary key, so its other fields keep their defaults.
            DynamicObject baseDataDy = BusinessDataServiceHelper.newDynamicObject(mulBasedataEntity);
            DynamicObject data = (DynamicObject)fieldValueIds.get(i);
            if (data != null) {
                baseDataDy.set("id", data.getPkValue());
                mulBasedataDy.set("fbasedataid", baseDataDy);
                dyColl.add(mulBasedataDy);
            }
        }
        return dyColl;
    }

    /**
     * 获取空子集合
     *
     * @return
     */
    private static DynamicObjectCollection getNullColl() {
        // Built with the default constructor, so no row type is attached to this collection.
        return new DynamicObjectCollection();
    }

    /**
     * 获取单据Entity
     * 
     * @param targetObj
     * @return
     */
    private static String getEntityName(DynamicObject targetObj) {
        return targetObj.getDataEntityType().getName();
    }

    /**
     * 获取子单据EntityName
     * 
     * @param targetObj
     * @param prop
     * @return
     */
    private static String getSubCollEntityName(DynamicObject targetObj, IDataEntityProperty prop) {
        // The cast holds only because both callers reach here after an instanceof MulBasedataProp
        // check; targetObj is not read, and the entity comes from the property.
        MulBasedataProp baseProp = (MulBasedataProp)prop;
        return baseProp.getBaseEntityId();
    }

    private static boolean isMulLanguaueText(String propName) {
        // The match ignores case, so any casing of this field name is skipped.
        return "multilanguagetext".equalsIgnoreCase(propName);
    }
    
    /**
     * 把源单单据字段值传给目标单字段
     * 
     * @param srcObject
     * @param targetObject
     */
    public static void putAllProperties(DynamicObject srcObject, DynamicObject targetObject,
        Set<String> unIncludeFieldSet) {


        DataEntityPropertyCollection properties = srcObject.getDynamicObjectType().getProperties();

        for (IDataEntityProperty prop : properties) {
            String proname = prop.getName();

            if (StringUtils.isEmpty(proname) || (unIncludeFieldSet != null && unIncludeFieldSet.contains(proname))
                || isMulLanguaueText(proname)) {
                continue;
            }
            // 判断界面字段名称为空，则该字段为复制页面非公开字段
            if (prop.getDisplayName() == null) {
                // Unlike putHeadProperties, the alias is not checked here, so fields with an empty
                // alias are still copied when they have a display name.
                continue;
            }

            if (prop instanceof EntryProp) {

                Object subCollObj = srcObject.get(proname);
                // The source entry value is read first, but nothing is copied unless the target
                // also declares an entry with the same name.
                if (!targetObject.containsProperty(proname)) {
                    continue;
                }
                if (subCollObj instanceof DynamicObjectCollection) {
                    DynamicObjectCollection subColl = (DynamicObjectCollection)subCollObj;

                    if (subColl != null && !subColl.isEmpty()) {
                        for (DynamicObject srcSubObject : subColl) {
                            // addNew appends to any rows the target entry already holds, so
                            // calling this twice on one target doubles the rows. The recursive
                            // call uses the same exclusion set and handles entries nested at any
                            // depth.
                            DynamicObject targetSubObject = targetObject.getDynamicObjectCollection(proname).addNew();
                            putAllProperties(srcSubObject, targetSubObject, unIncludeFieldSet);
                        }
                    }
                }
                // Entry fields always stop here, whether or not rows were copied, so they never
                // reach the plain assignment below.
                continue;
            }

            if (!targetObject.containsProperty(proname)) {
                continue;
            }

            if (prop instanceof MulBasedataProp) {
                Object sourceData = srcObject.get(proname);
                Object targetData = null;
                if (sourceData instanceof MulBasedataDynamicObjectCollection) {
                    MulBasedataDynamicObjectCollection sourceColl = (MulBasedataDynamicObjectCollection)sourceData;
                    if (sourceColl.isEmpty()) {
                        targetData = sourceColl;
                    } else {
                        List<Object> baseDataObjectList = new ArrayList<>(sourceColl.size());
                        for (int i = 0; i < sourceColl.size(); i++) {
                            DynamicObject dy = sourceColl.get(i);
                            baseDataObjectList.add(dy.getDynamicObject("fbasedataid"));
                        }
                        // Here the holder is built from the target's own type rather than created
                        // by entity name through ORM.
                        targetData = getMulBaseDataDyColl(new DynamicObject(targetObject.getDynamicObjectType()), baseDataObjectList, proname,
                            getSubCollEntityName(targetObject, prop));
                    }
                } else {
                    targetData = getNullColl();
                }
                targetObject.set(proname, targetData);
            } else {
                targetObject.set(proname, srcObject.get(proname));
            }
        }
    }

}
