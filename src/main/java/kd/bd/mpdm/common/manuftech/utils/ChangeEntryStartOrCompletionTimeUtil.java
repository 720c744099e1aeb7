/*
 * Sets or clears the actual start and completion times on operation entries. The batch method
 * chooses what to change from an operation key and edits the passed technics bills in place
 * without saving them. The two single-entry methods copy report dates onto one entry, depending on
 * its oprstatus.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @description : 变更工序的开工、完工实际时间工具类
 */
public class ChangeEntryStartOrCompletionTimeUtil {

    public static void changeEntryStartOrCompletionTime(Date date, String operateKey, Set<Long> objects, DynamicObject[] technicsBills) {

        // Every entry of every bill is visited, but only entries whose primary key is in objects
        // are changed. An operateKey that matches no case leaves them untouched.
        for (int i = 0; i < technicsBills.length; i++) {
            DynamicObjectCollection entryCol = technicsBills[i].getDynamicObjectCollection("oprentryentity");
            for (int j = 0; j < entryCol.size(); j++) {
                if (objects.contains(entryCol.get(j).getPkValue())) {
                    switch (operateKey) {
                        case "row_start":
                        case "donothing_start":
                            // Starting writes the start time only when it is still null, so
                            // repeating a start does not move an existing time.
                            if (entryCol.get(j).get("actualstarttime") == null) {
                                entryCol.get(j).set("actualstarttime", date);
                            }
                            break;
                        case "row_finish":
                        case "donothing_finish":
                            // Finishing an entry whose status is D also fills a missing start
                            // time, so that entry ends with both dates set. The completion time is
                            // likewise written only when it is null.
                            if ("D".equals(entryCol.get(j).get("oprstatus"))&&entryCol.get(j).get("actualstarttime") == null) {
                                entryCol.get(j).set("actualstarttime",date);
                            }
                            if (entryCol.get(j).get("actualcompletiontime") == null) {
                                entryCol.get(j).set("actualcompletiontime", date);
                            }
                            break;
                        case "row_unplan":
                        case "donothing_unplan":
                            // The unplan, unconfirm and unrelease keys, with or without the row_
                            // or donothing_ prefix, all clear both times.
                            entryCol.get(j).set("actualstarttime", null);
                            entryCol.get(j).set("actualcompletiontime", null);
                            break;
                        case "row_unconfirm":
                        case "donothing_unconfirm":
                            entryCol.get(j).set("actualstarttime", null);
                            entryCol.get(j).set("actualcompletiontime", null);
                            break;
                        case "row_unrelease":
                        case "donothing_unrelease":
                            entryCol.get(j).set("actualstarttime", null);
                            entryCol.get(j).set("actualcompletiontime", null);
                            break;

                        // Unstart clears only the completion time and keeps the start time.
                        case "row_unstart":
                        case "donothing_unstart":
                            entryCol.get(j).set("actualcompletiontime", null);
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * @description : 工序汇报完工更新实际开工时间和实际完工时间
     * @param manftechentry : 工序分录
     * @param min : 实际开工时间
     * @param max : 实际完工时间
     * @return : void
     */
    public static void changeEntryStartOrCompletionTimeToFinish(DynamicObject manftechentry, Date min, Date max) {
        // Status D takes both report dates and overwrites any existing values. Status E takes only
        // the completion date. Any other status leaves the entry unchanged.
        if("D".equals(manftechentry.getString("oprstatus"))){
            manftechentry.set("actualstarttime",min);
            manftechentry.set("actualcompletiontime",max);
        } else if ("E".equals(manftechentry.getString("oprstatus"))) {
            manftechentry.set("actualcompletiontime",max);
        }
    }


    /**
     * @description : 工序汇报开工时只需要更新实际开工时间
     * @param manftechentry : 工序分录
     * @param min : 实际开工时间
     * @return : void
     */
    public static void changeEntryStartOrCompletionTimeToStart(DynamicObject manftechentry, Date min){
        // Only status D takes the start date. For any other status the entry keeps its current
        // start time.
        if("D".equals(manftechentry.getString("oprstatus"))) {
            manftechentry.set("actualstarttime",min);
        }
    }
}
