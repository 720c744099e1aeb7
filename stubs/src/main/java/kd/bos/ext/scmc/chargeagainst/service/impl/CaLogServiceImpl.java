// Stand-in for the Kingdee platform's CaLogServiceImpl: the charge-against log kept as data in the store, one record
// of "scmc_calog" {casourcetype, casourcebillno, casourceid, traceid, createtime, castatus, cabillfailcause;
// caentry {cabillno, srcbillid, srcentryid} (the source rows the charge-against bill reverses, from its link rows);
// genentry {billtype, billid, opkey}}, saved again (same id) each time saveCaLog is called.
package kd.bos.ext.scmc.chargeagainst.service.impl;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.scmc.chargeagainst.service.CaLogService;
import kd.bos.ext.scmc.chargeagainst.service.CaLogVo;
import kd.bos.ext.scmc.chargeagainst.util.CommonUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;

public class CaLogServiceImpl implements CaLogService {
	private final DynamicObject log = ORM.create().newDynamicObject("scmc_calog");
	private final CaLogVo vo = new CaLogVo(log);

	public CaLogServiceImpl() {
	}

	@Override
	public void setCaLogHead(DynamicObject src) {
		log.set("casourcetype", src.getDataEntityType().getName());
		log.set("casourcebillno", CommonUtil.getBillNo(src));
		log.set("casourceid", src.getPkValue());
		log.set("traceid", RequestContext.get().getTraceId());
		log.set("createtime", new Date());
	}

	@Override
	public void buildCaLogCaBillEntryData(DynamicObject src, DynamicObject caBill) {
		for (String entry : caBill.valueNames()) {
			if (!(caBill.rawValue(entry) instanceof DynamicObjectCollection)) {
				continue;
			}
			for (DynamicObject row : caBill.getDynamicObjectCollection(entry)) {
				Object links = row.rawValue(entry + "_lk");
				if (!(links instanceof DynamicObjectCollection)) {
					continue;
				}
				for (DynamicObject link : (DynamicObjectCollection) links) {
					DynamicObject logRow = log.getDynamicObjectCollection("caentry").addNew();
					logRow.set("cabillno", CommonUtil.getBillNo(caBill));
					logRow.set("srcbillid", link.get(entry + "_lk_sbillid"));
					logRow.set("srcentryid", link.get(entry + "_lk_sid"));
				}
			}
		}
	}

	@Override
	public CaLogVo getCaLogVo() {
		return vo;
	}

	@Override
	public void saveCaLog() {
		ORMImpl.save(log);
	}
}
