/*
 * Supplies operation plug-ins for process-route bills with the fields they must load, and fills in
 * accounting organizations on bill headers and operation entries. setEntityColumn registers the
 * header, entry and subentry keys that a later step reads or writes. That includes "org",
 * "oprentryentity", "oprorg", "accountingorg", "opraccountingorg" and "opriscrossesacctorg", which
 * setAccountingOrg uses. setAccountingOrg first gathers every distinct organization id across the
 * batch. It resolves those ids through getAccountingOrgIdByMftOrgId and then writes the results
 * back, so each distinct id is looked up once per call rather than once per bill or entry.
 */
package kd.bd.mpdm.common.manuftech;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description 工艺路线工具类
 */
public class ManuftechUtil {

    /**
     * @description : 添加操作需要加载的字段
     * @param args : 操作的字段准备事件参数
     */
    public static void setEntityColumn(PreparePropertysEventArgs args) {

        // Each key added here is a property the operation loads for the bills it receives. Code
        // that reads or writes a property not listed here cannot rely on it being present on those
        // bills.
        args.getFieldKeys().add("batchno");
        args.getFieldKeys().add("modifier");
        args.getFieldKeys().add("modifytime");
        args.getFieldKeys().add("billtype");
        args.getFieldKeys().add("version");
        args.getFieldKeys().add("accountingorg");
        args.getFieldKeys().add("manufactureorderid");
        args.getFieldKeys().add("baseunit");
        args.getFieldKeys().add("org");
        args.getFieldKeys().add("billno");
        args.getFieldKeys().add("billstatus");
        args.getFieldKeys().add("mftentryseq");
        args.getFieldKeys().add("transactiontype");
        // A dotted key names a property of the referenced object, so these three load fields of
        // the transaction type rather than only its reference.
        args.getFieldKeys().add("transactiontype.isaudittechnis");
        args.getFieldKeys().add("transactiontype.transactiontype");
        args.getFieldKeys().add("transactiontype.executionmode");
        args.getFieldKeys().add("qty");
        args.getFieldKeys().add("productionworkshop");
        args.getFieldKeys().add("planstarttime");
        args.getFieldKeys().add("planfinishtime");
        args.getFieldKeys().add("schedulplan");
        args.getFieldKeys().add("plantype");
        args.getFieldKeys().add("parentplanid");
        args.getFieldKeys().add("parentseqid");
        args.getFieldKeys().add("material");
        args.getFieldKeys().add("processroute");
        args.getFieldKeys().add("manufactureorder");
        args.getFieldKeys().add("bomversion");
        // An entry key such as "proentryentity" names the entry collection itself. The plain keys
        // that follow name fields of its rows, and "proentryentity.seq" loads the row sequence.
        args.getFieldKeys().add("proentryentity");
        args.getFieldKeys().add("processseq");
        args.getFieldKeys().add("processseqname");
        args.getFieldKeys().add("processseqtype");
        args.getFieldKeys().add("processseqqty");
        args.getFieldKeys().add("sourceseqid");
        args.getFieldKeys().add("processplanbegintime");
        args.getFieldKeys().add("processplanendtime");
        args.getFieldKeys().add("processremark");
        args.getFieldKeys().add("proentryentity.seq");
        args.getFieldKeys().add("processreference");
        args.getFieldKeys().add("processrelation");
        args.getFieldKeys().add("processoutput");
        args.getFieldKeys().add("processoutputdesc");
        args.getFieldKeys().add("processinput");
        args.getFieldKeys().add("processinputdesc");
        args.getFieldKeys().add("processplanintime");
        args.getFieldKeys().add("processplanouttime");
        // The relation entry group, listed in the same pattern: the collection key, its row
        // fields, and finally "relentryentity.seq".
        args.getFieldKeys().add("relentryentity");
        args.getFieldKeys().add("relationseq");
        args.getFieldKeys().add("relationname");
        args.getFieldKeys().add("relationparseq");
        args.getFieldKeys().add("relationparseqname");
        args.getFieldKeys().add("transferprocessno");
        args.getFieldKeys().add("transferprocessname");
        args.getFieldKeys().add("turnoutprocessno");
        args.getFieldKeys().add("turnoutprocessname");
        args.getFieldKeys().add("parallelration");
        args.getFieldKeys().add("sourcerelid");
        args.getFieldKeys().add("plantransfertime");
        args.getFieldKeys().add("planturnouttime");
        args.getFieldKeys().add("relentryentity.seq");
        // The operation entry group; setAccountingOrg iterates "oprentryentity" and reads "oprorg"
        // from each of its rows.
        args.getFieldKeys().add("oprentryentity");
        args.getFieldKeys().add("oprentryentity.seq");
        args.getFieldKeys().add("oprparent");
        args.getFieldKeys().add("oprno");
        args.getFieldKeys().add("oprorg");
        args.getFieldKeys().add("machiningtype");
        args.getFieldKeys().add("purchaseorg");
        args.getFieldKeys().add("oprworkcenter");
        args.getFieldKeys().add("oprworkshop");
        args.getFieldKeys().add("oprstatus");
        args.getFieldKeys().add("oproperation");
        args.getFieldKeys().add("oprctrlstrategy");
        args.getFieldKeys().add("oprstandardqty");
        args.getFieldKeys().add("parentprocessno");
        args.getFieldKeys().add("isstage");
        args.getFieldKeys().add("oprqty");
        args.getFieldKeys().add("oprtotalsplitqty");
        args.getFieldKeys().add("oprunit");
        args.getFieldKeys().add("oprplanbegintime");
        args.getFieldKeys().add("oprplanfinishtime");
        args.getFieldKeys().add("oprissplit");
        args.getFieldKeys().add("oprsuggestsplitqty");
        args.getFieldKeys().add("opractualsplitqty");
        args.getFieldKeys().add("oprminworktime");
        args.getFieldKeys().add("oprtimeunit");
        args.getFieldKeys().add("oprisprocessoverlap");
        args.getFieldKeys().add("oprminoverlaptime");
        args.getFieldKeys().add("oproverlaptimeunit");
        args.getFieldKeys().add("oproverlapqty");
        args.getFieldKeys().add("overlapunit");
        args.getFieldKeys().add("parentoprid");
        args.getFieldKeys().add("upperratio");
        args.getFieldKeys().add("floorratio");
        args.getFieldKeys().add("headqty");
        args.getFieldKeys().add("headunit");
        args.getFieldKeys().add("operationqty");
        args.getFieldKeys().add("operationunit");
        args.getFieldKeys().add("basebatchqty");
        args.getFieldKeys().add("oprearliestbegintime");
        args.getFieldKeys().add("oprlatestbegintime");
        args.getFieldKeys().add("oprearliestfinishtime");
        args.getFieldKeys().add("oprlatestfinishtime");
        args.getFieldKeys().add("settlementunit");
        args.getFieldKeys().add("settlementcoefficient");
        args.getFieldKeys().add("supplier");
        args.getFieldKeys().add("entrymaterial");
        args.getFieldKeys().add("oprtotalinqty");
        args.getFieldKeys().add("oprtotaloutqty");
        args.getFieldKeys().add("workstation");
        args.getFieldKeys().add("oprsourceentryid");
        args.getFieldKeys().add("purchasegroup");
        args.getFieldKeys().add("purchaseperson");
        args.getFieldKeys().add("oprproductionqty");
        args.getFieldKeys().add("oprsourcetype");
        args.getFieldKeys().add("storagepoint");
        args.getFieldKeys().add("collaborative");
        args.getFieldKeys().add("currencyfield");
        args.getFieldKeys().add("taxrate");
        args.getFieldKeys().add("taxprice");
        args.getFieldKeys().add("price");
        args.getFieldKeys().add("oprparentnum");
        args.getFieldKeys().add("oprnonum");
        args.getFieldKeys().add("upperqty");
        args.getFieldKeys().add("floorqty");
        args.getFieldKeys().add("oprdescription");
        args.getFieldKeys().add("firstinspection");
        args.getFieldKeys().add("firstinspectionstatus");
        args.getFieldKeys().add("firstinspectioncontrol");
        args.getFieldKeys().add("oprtotalinbaseqty");
        args.getFieldKeys().add("oprtotaloutbaseqty");
        args.getFieldKeys().add("purchaser");
        args.getFieldKeys().add("ecostcenter");
        args.getFieldKeys().add("actualstarttime");
        args.getFieldKeys().add("actualcompletiontime");
        args.getFieldKeys().add("beginworkbf");
        args.getFieldKeys().add("ismilestoneprocess");
        args.getFieldKeys().add("oprinvalid");
        // "ressubentryentity" and "actsubentryentity" are subentry collections, each followed by
        // the fields of its rows.
        args.getFieldKeys().add("ressubentryentity");
        args.getFieldKeys().add("schresource");
        args.getFieldKeys().add("sourceresid");
        args.getFieldKeys().add("actsubentryentity");
        args.getFieldKeys().add("processstage");
        args.getFieldKeys().add("actstandardformula");
        args.getFieldKeys().add("actstandardformula1");
        args.getFieldKeys().add("actqty");
        args.getFieldKeys().add("actactivity");
        args.getFieldKeys().add("actresources");
        args.getFieldKeys().add("actminformula");
        args.getFieldKeys().add("actminformula1");
        args.getFieldKeys().add("biztype");
        args.getFieldKeys().add("sourceactid");
        args.getFieldKeys().add("actplanbegintime");
        args.getFieldKeys().add("actplanfinishtime");
        args.getFieldKeys().add("actunit");
        args.getFieldKeys().add("actplantotalqty");
        args.getFieldKeys().add("inspectiontype");
        // These two operation fields are written by setAccountingOrg, so they must be loaded
        // before that method runs on the operation's bills.
        args.getFieldKeys().add("opraccountingorg");
        args.getFieldKeys().add("opriscrossesacctorg");

    }

    /**
     * Maps each manufacturing organization id to the "id" value of the company that
     * OrgUnitServiceHelper.getCompanyByOrg returns for it, making one service call per id. When
     * the service returns null or an empty map, MapUtils.isEmpty is true and the value becomes 0L,
     * so every input id gets a key. For example, ids {101, 102}, where only 101 resolves to a
     * company, give {101 -> that company's id, 102 -> 0L}. An empty set gives an empty map. The
     * value type is Object because it is whatever the returned map holds under "id".
     */
    public static Map<Long, Object> getAccountingOrgIdByMftOrgId(Set<Long> orgIds){
        // 16 is only the initial capacity; the map grows to hold as many ids as the set contains.
        Map<Long, Object> data = new HashMap<>(16);
        for (Long id : orgIds) {
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(id, Boolean.FALSE, Boolean.TRUE);
            data.put(id, MapUtils.isEmpty(map)?0L:map.get("id"));
        }
        return data;
    }

    /**
     * @description : 批量设置核算组织
     * @param entities : 工艺路线单据
     */
    public static void setAccountingOrg(DynamicObject[] entities){
        // First pass: a set removes duplicate ids across all bills. Only bills with a header org
        // contribute, and only operation rows with a non-null "oprorg" add their organization.
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject object : entities) {
            if(object.getDynamicObject("org")!=null){
                orgIds.add(object.getDynamicObject("org").getLong("id"));
                orgIds.addAll(object.getDynamicObjectCollection("oprentryentity").stream().filter(x -> x.getDynamicObject("oprorg") != null).map(x -> x.getDynamicObject("oprorg").getLong("id")).collect(Collectors.toSet()));
            }
        }
        // A single batch lookup follows, so the second pass reads from the map and makes no
        // further service calls.
        Map<Long, Object> data = getAccountingOrgIdByMftOrgId(orgIds);
        for (DynamicObject object : entities) {
            if(object.getDynamicObject("org") != null){
                // Header accounting org becomes the mapped value, which is 0L when no company was
                // found for the header org.
                object.set("accountingorg", data.get(object.getDynamicObject("org").getLong("id")));
            }

            DynamicObjectCollection oprEntry = object.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject opr : oprEntry) {
                // Bills without a header org had none of their operation orgs collected, and rows
                // without "oprorg" have no id. Both cases are skipped and keep their current field
                // values.
                if (object.getDynamicObject("org") == null || opr.getDynamicObject("oprorg") == null) {
                    continue;
                }
                // The operation org was collected in the first pass, so this lookup always finds a
                // key.
                opr.set("opraccountingorg",data.get(opr.getDynamicObject("oprorg").getLong("id")));
                // The flag is true when the header org and the operation org resolve to different
                // accounting orgs. For example, header 101 -> 5001 and operation 201 -> 5002 gives
                // true, while two orgs that both resolve to 0L give false. Objects.equals compares
                // the values, not the references.
                opr.set("opriscrossesacctorg",!Objects.equals(data.get(object.getDynamicObject("org").getLong("id")),data.get(opr.getDynamicObject("oprorg").getLong("id"))));
            }
        }

    }

}
