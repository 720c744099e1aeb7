/*
 * Caches, per thread, the default control strategy and the creating-organization QFilter used for
 * BOM queries, so repeated lookups skip the base data service calls. getBomOrgFilterCache takes
 * the strategy string that getBomCtrlStrategyCache returns and keys its cache on organization,
 * entity and strategy. Both ThreadLocal maps stay on the thread until the matching remove method
 * runs. The class also supplies a far-future end date and a probe that reports which ids are
 * already locked.
 */
package kd.bd.mpdm.common.bomcache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class BomUtils {
	
	/**
	 * Maps entity key to strategy string for the current thread only; it is created lazily on
	 * first use.
	 */
	private static final ThreadLocal<Map<String,String>> ctrlStrategyThreadLocal = new ThreadLocal<>();
	private static final ThreadLocal<Map<String,QFilter>> orgFilterThreadLocal = new ThreadLocal<>();

	public static String getBomCtrlStrategyCache(String entityKey) {
		Map<String,String> currentThreadLocal = ctrlStrategyThreadLocal.get();
		if(currentThreadLocal == null) {
			currentThreadLocal = new HashMap<>();
			ctrlStrategyThreadLocal.set(currentThreadLocal);
		}

		String ctrlStrategy = currentThreadLocal.get(entityKey);
		// An empty cached value is treated like a miss, so the strategy is fetched again on each
		// call.
		if(StringUtils.isEmpty(ctrlStrategy)) {
			DynamicObject defCtrlStrDO = BaseDataServiceHelper.getDefaultCtrlStrtgy(entityKey);

			if(defCtrlStrDO == null) {
				// With no default strategy record, "5" is used, which getBomOrgFilterCache turns
				// into the always-true 1=1 filter.
				ctrlStrategy = "5";
			} else {
				ctrlStrategy = DynamicObjDataUtil.getDynamicObjectStringData(defCtrlStrDO,"defaultctrlstrategy");
			}
			
			currentThreadLocal.put(entityKey,ctrlStrategy);
		}
		
		return ctrlStrategy;
	}

	public static QFilter getBomOrgFilterCache(DynamicObject createOrg, String entityKey, String ctrlStrategy) {
		Map<String,QFilter> currentThreadLocal = orgFilterThreadLocal.get();
		if(currentThreadLocal == null) {
			currentThreadLocal = new HashMap<>();
			orgFilterThreadLocal.set(currentThreadLocal);
		}

		// For example, org pk 100, entity key "x" and strategy "6" give the key "100_x_6"; the pk
		// is also cast to Long below, so a non-Long pk fails there.
		String pks = createOrg.getPkValue()+"_"+entityKey+"_"+ctrlStrategy;
		QFilter qFilter = currentThreadLocal.get(pks);
		if(qFilter == null) {
			BaseDataService baseDataService = new BaseDataService();
			// The base data filter cache is cleared first, so the getBaseDataFilter call below
			// builds its filter again.
			baseDataService.clearBaseDataFilterCache(entityKey, (Long) createOrg.getPkValue());
			QFilter baseDataCreaterOrgFilter = BaseDataServiceHelper.getBaseDataFilter(entityKey, createOrg.getLong("id"));
			
			// This createorg equality filter is kept only when the branch below finds neither an
			// org list nor a base data filter.
			qFilter = new QFilter("createorg", "=", createOrg.getPkValue());

			// 默认按创建组织隔离；策略5不过滤（1=1），策略6按下属组织范围，其余使用基础资料的过滤条件
			if("5".equals(ctrlStrategy)) {
				qFilter = new QFilter("1", "=", 1);
			} else if("6".equals(ctrlStrategy)) {
				// 下属组织控制策略
				List<Long> orgs = getOrgRanges(entityKey, ctrlStrategy, (Long) createOrg.getPkValue());
				if(orgs.isEmpty() && baseDataCreaterOrgFilter != null) {
					qFilter = baseDataCreaterOrgFilter;
				} else if(!orgs.isEmpty()) {
					qFilter = new QFilter("createorg","in",orgs);
				}
			} else {
				if(baseDataCreaterOrgFilter != null) {
					qFilter = baseDataCreaterOrgFilter;
				}
			}
			
			currentThreadLocal.put(pks,qFilter);
		}

		return qFilter;
	}
	/**
	 * For strategy "6", returns the parent org together with its subordinates under the entity's
	 * control view; any other strategy yields an empty list.
	 */
	private static List<Long> getOrgRanges(String entityType, String ctrlStrategy, Long parentOrgID) {
		if ("5".equals(ctrlStrategy))
			return Collections.emptyList();
		if ("6".equals(ctrlStrategy)) {
			List<Long> useorgList = new ArrayList<>();
			useorgList.add(parentOrgID);
			Long viewId;
			DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
			// With no control view, the fixed view id 16 is used.
			if (ctrlView == null)
				viewId = Long.valueOf(16L);
			else
				viewId = DynamicObjDataUtil.getDynamicObjectPK(ctrlView);
			return OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, useorgList, true);
		}
		return Collections.emptyList();
	}
	
	public static void removeBomCtrlStrategyCeche() {
		ctrlStrategyThreadLocal.remove();
	}
	public static void removeBomOrgFilterCeche() {
		orgFilterThreadLocal.remove();
	}
	
	public static Date getEndDate() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			// Parsed in the JVM default time zone, so the resulting instant depends on where the
			// code runs.
			return simpleDateFormat.parse("2999-12-31 00:00:00");
		} catch (ParseException e) {
			throw new KDBizException(e, new ErrorCode("dateParseException",ResManager.loadKDString("日期转换错误", "BomUtils_1", "bd-mpdm-common")),new Object[] {""});
		}
	}
	
	/**
	 * Returns the ids whose mutex could not be acquired; ids that were acquired are released again
	 * below, so no lock stays held after the call.
	 */
	public static Set<String> checkEntityIsLock(List<String> ids, String entityNumber, String operationkey) {
		Set<String> lockSet = new HashSet<>(ids.size());
		Set<String> unlockSet = new HashSet<String>(ids.size());
		for (String id : ids) {
			StringBuilder lockMsg = new StringBuilder();
			boolean mutex = MutexHelper.require(entityNumber, id, operationkey, true, lockMsg);
			if (mutex) {
				unlockSet.add(id);
				continue;
			}
			lockSet.add(id);
		}
		if (!unlockSet.isEmpty()) {
			for (String id : unlockSet) {
				MutexHelper.release(entityNumber, operationkey, id);
			}
		}
		return lockSet;
	}
}
