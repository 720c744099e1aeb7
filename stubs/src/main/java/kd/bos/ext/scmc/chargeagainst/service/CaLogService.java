// Stand-in for the Kingdee platform's CaLogService: the log of one charge against.
package kd.bos.ext.scmc.chargeagainst.service;

import kd.bos.dataentity.entity.DynamicObject;

public interface CaLogService {
	void setCaLogHead(DynamicObject src);

	void buildCaLogCaBillEntryData(DynamicObject src, DynamicObject caBill);

	CaLogVo getCaLogVo();

	void saveCaLog();
}
