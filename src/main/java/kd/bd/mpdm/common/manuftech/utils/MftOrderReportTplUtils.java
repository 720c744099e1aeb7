/*
 * Builds show parameters that open either a new backflush bill form or a new consumable material
 * transfer form in a main new tab. The report's bill numbers and production organization are
 * passed to the form as custom parameters.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工序汇报模板常用方法类
 */
public class MftOrderReportTplUtils {
    
    private static Log logger = LogFactory.getLog(MftOrderReportTplUtils.class);

    /**
     * @description : 构建新增倒冲单弹窗
     * @param billnos : 单据编号列表
     * @param pkID : 工序汇报指定的生产组织
     * @return : kd.bos.bill.BillShowParameter
     */
    public static BillShowParameter createAddNewBillShowParam(List<String> billnos, Object pkID) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("im_mdc_backflushform");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // ADDNEW opens the form to create a new bill rather than to show an existing one.
        showParameter.setStatus(OperationStatus.ADDNEW);
        // Both builders use the same custom parameter keys, bfBillnosList and productionOrg. The
        // two differ only in the form id they set.
        showParameter.setCustomParam("bfBillnosList", billnos);
        showParameter.setCustomParam("productionOrg", pkID);
        return showParameter;
    }

    /**
     * @description : 构建新增消耗性物料转移单弹窗
     * @param billnos : 单据编号列表
     * @param pkID : 工序汇报指定的生产组织
     * @return : kd.bos.bill.BillShowParameter
     */
    public static BillShowParameter createAddNewPropBillShowParam(List<String> billnos, Object pkID) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("im_mdc_propbackflushform");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("bfBillnosList", billnos);
        showParameter.setCustomParam("productionOrg", pkID);
        return showParameter;
    }
}
