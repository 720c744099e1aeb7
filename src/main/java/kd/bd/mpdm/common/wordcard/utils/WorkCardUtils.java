/*
 * Finds which job card types may be used for a given entity through two cached lookups, and builds
 * a delimited key string that identifies a card from its fields.
 */
package kd.bd.mpdm.common.wordcard.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class WorkCardUtils {

    /**
     * First loads the mpdm_worktypectrl records whose entry rows have basedata equal to
     * entityName. It then loads the mpdm_jobcardtype records whose worktypectrl id is among those
     * records, and returns their primary keys. An empty or null name, or a null map from either
     * lookup, gives an empty set.
     */
    public static Set<Object> getWorkCardTypeFromEntity(String entityName) {
        if (StringUtils.isEmpty(entityName)) {
            return Collections.emptySet();
        }
        QFilter qFilter = new QFilter("entryentity.basedata", "=", entityName);
        String selectProperties = "id";
        Map<Object, DynamicObject> workTypeCtrlMap =
            BusinessDataServiceHelper.loadFromCache("mpdm_worktypectrl", selectProperties, new QFilter[] {qFilter});
        // 根据工作卡控制查询可用工作卡类型
        if (workTypeCtrlMap == null) {
            return Collections.emptySet();
        } else {
            Set<Object> workTypeCtrlIdSet = new HashSet<>(16);
            for (Entry<Object, DynamicObject> workTypeCtrls : workTypeCtrlMap.entrySet()) {
                // Adds each loaded record's own primary key value, which feeds the "in" filter of
                // the second lookup.
                workTypeCtrlIdSet.add(workTypeCtrls.getValue().getPkValue());
            }
            qFilter = new QFilter("worktypectrl.id", "in", workTypeCtrlIdSet);
            Map<Object, DynamicObject> jobCardTypeMap = BusinessDataServiceHelper.loadFromCache("mpdm_jobcardtype",
                selectProperties, new QFilter[] {qFilter});
            if (jobCardTypeMap != null) {
                Set<Object> jobCardTypeIdSet = new HashSet<>(16);
                for (Entry<Object, DynamicObject> jobCardTypes : jobCardTypeMap.entrySet()) {
                    jobCardTypeIdSet.add(jobCardTypes.getValue().getPkValue());
                }
                return jobCardTypeIdSet;
            } else {
                return Collections.emptySet();
            }
        }
    }

    public static String getUniqueKey(DynamicObject dataEntity, String processtype) {
        DynamicObject customer = dataEntity.getDynamicObject("customer");// 客户（供应商）ID
        String cardversion = dataEntity.getString("cardversion");// 版本号
        DynamicObject cardtype = dataEntity.getDynamicObject("cardtype");// 卡类型（归集到）
        DynamicObject material = dataEntity.getDynamicObject("material");// 料品
        DynamicObject materialtype = dataEntity.getDynamicObject("materialtype");// 料品类型

        DynamicObject zone = dataEntity.getDynamicObject("zone");// 汇报区域
        String cardhourtype = dataEntity.getString("cardhourtype");// 工时类型
        String cardnum = dataEntity.getString("cardnum");// 卡编号
        String cardnumid = dataEntity.getString("cardnumid");
        DynamicObject createOrg = dataEntity.getDynamicObject("createorg");// 创建组织
        // A missing reference becomes 0, so each value keeps its position in the key.
        long cardtypePK = cardtype == null ? 0L : cardtype.getLong("id");
        long customerPK = customer == null ? 0L : customer.getLong("id");
        long materialPK = material == null ? 0L : material.getLong("id");
        long materialtypePK = materialtype == null ? 0L : materialtype.getLong("id");
        long zonePK = zone == null ? 0L : zone.getLong("id");
        long createOrgPK = createOrg == null ? 0L : createOrg.getLong("id");
        StringBuilder uniquekey = new StringBuilder();
        uniquekey.append(cardtypePK).append("@@").append(customerPK).append("@@").append(cardversion).append("@@")
            .append(cardnum).append("@@").append(materialPK).append("@@").append(materialtypePK).append("@@")
            .append(cardnumid);
        // Calling equals on the literal means a null processtype simply leaves out the extra
        // parts.
        if ("C".equals(processtype)) {
            uniquekey.append("@@").append(zonePK).append("@@").append(cardhourtype);
        }
        return uniquekey.toString();
    }
}
