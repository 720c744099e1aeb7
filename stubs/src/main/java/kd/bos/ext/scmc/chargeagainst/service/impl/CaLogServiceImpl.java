// Stand-in for the Kingdee platform's CaLogServiceImpl: not written yet (compile only).
package kd.bos.ext.scmc.chargeagainst.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.chargeagainst.service.CaLogService;
import kd.bos.ext.scmc.chargeagainst.service.CaLogVo;

public class CaLogServiceImpl implements CaLogService {

	public CaLogServiceImpl() {
	}

	@Override
	public void setCaLogHead(DynamicObject src) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	@Override
	public void buildCaLogCaBillEntryData(DynamicObject src, DynamicObject caBill) {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	@Override
	public CaLogVo getCaLogVo() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}

	@Override
	public void saveCaLog() {
		throw new UnsupportedOperationException("stand-in: not written yet");
	}
}
