/*
 * Carries a work order's progress state over to the operation rows and the measurement group rows
 * of the matching MRO technics bills, then saves those bills. A second method swaps an operation
 * entry's work hours with its cancelled work hours, depending on the status passed in.
 */
package kd.bd.mpdm.common.manuftech.utils;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @description : 维修工艺路线相关的状态变更方法
 */
public class ChangeMroTechnicsBillEntryStatus {

    /**
     * 利用工单entryid来寻找维修工艺路线的工序的进度状态变更
     * @param orderEntryIds 工单分录Id
     * @param state 工单进度状态
     * @param date 修改时间
     * @param userId 修改人
     */
    public static void changeGroEntryEntityStatusByOrderEntryId(Set<Long> orderEntryIds, String state, Date date, long userId) {

        // Maps order state to operation status: C and F both give F, and E gives I. Any other
        // state maps to null, so the blank check below leaves every row unchanged.
        Map<String, String> oprStatusMap = new HashMap<>(16);
        oprStatusMap.put("C","F");
        oprStatusMap.put("E","I");
        oprStatusMap.put("F","F");

        Map<String, String> groGroupStatusMap = new HashMap<>(16);
        groGroupStatusMap.put("C","C");
        groGroupStatusMap.put("E","D");
        groGroupStatusMap.put("F","C");

        // Bills are loaded by matching mftentryseq against the order entry ids, with only the
        // listed fields. All changed bills are saved together in one call after both loops.
        DynamicObject[] technicsBills = BusinessDataServiceHelper.load("sfc_mromanuftech", "oprstatus,oprworkhours,oprcancelworkhours,grogroupstatus,gromodifier,gromodifytime", new QFilter[]{new QFilter("mftentryseq", "in", orderEntryIds)});

        // 变更工序跟度量工序的状态
        for (int i = 0; i < technicsBills.length; i++) {
            DynamicObjectCollection oprEntryEntity = technicsBills[i].getDynamicObjectCollection("oprentryentity");
            //工序行
            for (DynamicObject object : oprEntryEntity) {
                // A row is skipped when its status is already one of the map's target values, F or
                // I. For example, state E on a row with status F leaves F in place.
                if(StringUtils.isNotBlank(oprStatusMap.get(state))&&!oprStatusMap.containsValue(object.getString("oprstatus"))){
                    object.set("oprstatus",oprStatusMap.get(state));
                }
            }

            DynamicObjectCollection groEntryEntity = technicsBills[i].getDynamicObjectCollection("groentryentity");
            //度量工序组号行
            for (DynamicObject object : groEntryEntity) {
                // Group rows follow the same rule, with target values C and D. The modifier and
                // the modify time are stamped only on rows that actually change.
                if(StringUtils.isNotBlank(groGroupStatusMap.get(state))&&!groGroupStatusMap.containsValue(object.getString("grogroupstatus"))){
                    object.set("grogroupstatus",groGroupStatusMap.get(state));
                    object.set("gromodifier",userId);
                    object.set("gromodifytime",date);
                }
            }
        }
        SaveServiceHelper.save(technicsBills);

    }

    public static void changeOprCancelWorkHours(String status, DynamicObject oprEntry){
        Set<String> oprStatusSet = Sets.newHashSet("I","K");
        if (oprStatusSet.contains(status)&&oprEntry.getBigDecimal("oprworkhours").compareTo(BigDecimal.ZERO)!=0){
            oprEntry.set("oprcancelworkhours",oprEntry.get("oprworkhours"));
            oprEntry.set("oprworkhours",BigDecimal.ZERO);
        }else if (!oprStatusSet.contains(status)&&oprEntry.getBigDecimal("oprcancelworkhours").compareTo(BigDecimal.ZERO)!=0){
            oprEntry.set("oprworkhours",oprEntry.get("oprcancelworkhours"));
            oprEntry.set("oprcancelworkhours",BigDecimal.ZERO);
        }
    }
}
