/*
 * Checks each operation row's planned start and finish times against a working calendar, and
 * builds a prompt that lists the rows whose dates fall outside working days. For each row the
 * calendar comes from the work center if it has one, otherwise from the workshop, otherwise from
 * the organization through CalendarUtils. The nearest working date that CalendarUtils returns is
 * compared with the planned time. Each row that differs is recorded by its 1-based row number for
 * the message, and the suggested date goes into the caller's map under the 0-based index.
 * CalendarUtils' thread-local calendar state is cleared before and after the loop.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * @description : 检查工艺路线的计划日期是否为工作日
 */
public class CheckPlanDateUtil {

    /**
     * 检查工序单据体的计划时间是否为工作日
     *
     * @param collection 工序单据体的计划时间集合
     * @return 异常计划时间工序序号集合的拼接字符串
     */
    public static StringBuilder checkPlanDate(DynamicObjectCollection collection, Map<Integer, Date> mapStart, Map<Integer, Date> mapEnd) {

        // 记录异常计划时间的工序序号
        List<Integer> startlist = new ArrayList<>();
        List<Integer> endlist = new ArrayList<>();
        StringBuilder errMsg = new StringBuilder();
        CalendarUtils.removeCalendarThreadLocal();

        // 遍历工序计划时间集合，判断日期是否为工作日
        for (int i = 0; i < collection.size(); i++) {

            // 获取工序信息
            DynamicObject dept = collection.get(i).getDynamicObject("oprorg");
            DynamicObject oprworkcenter = collection.get(i).getDynamicObject("oprworkcenter");
            DynamicObject oprworkshop = collection.get(i).getDynamicObject("oprworkshop");
            Date planBeginTime = collection.get(i).getDate("oprplanbegintime");
            Date planEndTime = collection.get(i).getDate("oprplanfinishtime");
            String oprNo = collection.get(i).getString("oprno");
            DynamicObject calendar = null;

            // 获取车间日历
            if(oprworkshop!=null&&calendar==null){
                calendar = oprworkshop.getDynamicObject("fcalendar");
            }
            // This check runs after the workshop lookup, so a work-center calendar replaces a
            // workshop calendar when both exist.
            if(oprworkcenter!=null&&oprworkcenter.getDynamicObject("calendar")!=null){
                // 工作中心有日历时优先使用
                calendar = oprworkcenter.getDynamicObject("calendar");
            }

            // 只要有一个为空，就表示不需要判断工作日属性
            if (planBeginTime == null || planEndTime == null) {
                // A row missing either time is skipped whole, so its other date is not checked
                // either.
                continue;
            }

            Date workBeginDate;
            Date workEndDate;
            // 如果工序没有维护日历，就取组织的日历
            if(calendar==null){
                workBeginDate = CalendarUtils.getRecentleWorkDate(dept, planBeginTime,oprNo);
                workEndDate = CalendarUtils.getRecentleWorkDate(dept, planEndTime,oprNo);
            }else{
                workBeginDate = CalendarUtils.getRecentleWorkDate(calendar.getPkValue().toString(),planBeginTime);
                workEndDate = CalendarUtils.getRecentleWorkDate(calendar.getPkValue().toString(),planEndTime);
            }

            // 不是工作日就自动获取最近工作日,并记住该行
            if (workBeginDate != null && !planBeginTime.equals(workBeginDate)) {
                // The message numbers rows from 1 while the maps are keyed from 0. For example,
                // the third row is shown as 3 and stored under key 2.
                startlist.add(i + 1);
                if(mapStart!=null)
                    mapStart.put(i,workBeginDate);
            }
            if (workEndDate != null && !planEndTime.equals(workEndDate)) {
                endlist.add(i + 1);
                if(mapEnd!=null)
                    mapEnd.put(i,workEndDate);
            }
        }

        // 开始日期或结束日期，其中一个不是工作日就提示
        if (startlist.size() > 0) {
            // The row numbers are joined with "、", so rows 2 and 5 appear as "2、5".
            String info = String.format(ResManager.loadKDString("第%s行分录的“计划开工时间”不在工作日。", "CheckPlanDateUtil_0", "bd-mpdm-common"),getSeqString(startlist)) + "\n";
            errMsg.append(info);
        }
        if (endlist.size() > 0) {
            String info = String.format(ResManager.loadKDString("第%s行分录的“计划完工时间”不在工作日。", "CheckPlanDateUtil_1", "bd-mpdm-common"),getSeqString(endlist)) + "\n";
            errMsg.append(info);
        }
        // The continue question is added only after at least one warning. An empty result means
        // nothing needs confirming.
        if (errMsg.length() > 0) {
            errMsg.append(ResManager.loadKDString("是否继续提交？", "CheckPlanDateUtil_2", "bd-mpdm-common"));
        }
        CalendarUtils.removeCalendarThreadLocal();
        return errMsg;
    }

    /**
     * 拼接号码字符串
     *
     * @param list seq列表
     * @return 用、拼接的seq字符串
     */
    private static String getSeqString(List<Integer> list) {
        StringJoiner stringJoiner = new StringJoiner("、");
        for (Integer integer : list) {
            stringJoiner.add(String.valueOf(integer));
        }
        return stringJoiner.toString();
    }
}
