// Stand-in for the Kingdee platform's CaLogService: not written yet (compile only).
package kd.bos.ext.scmc.chargeagainst.service;

import kd.bos.dataentity.entity.DynamicObject;

public interface CaLogService {
	void setCaLogHead(DynamicObject src);

	void buildCaLogCaBillEntryData(DynamicObject src, DynamicObject caBill);

	CaLogVo getCaLogVo();

	void saveCaLog();
}
