/*
 * Looks up the production calendars that calendar-setting records assign to an organization,
 * workshop or work center, and returns their dates as JSON keyed by yyyy-MM-dd. It also derives
 * day types and work-day offsets from those dates, and pushes calendar changes out to plan
 * calendars and to organization, workshop and work-center records. When the requested object has
 * no effective setting, lookups fall back from work center to its workshop or creating
 * organization, and from workshop to its organization. A calendar's own date entries are overlaid
 * by marked dates from the setting rows and their fallbacks. syncCalendar runs the plan-calendar
 * sync before the organization sync and writes one error log entry if either returns error text.
 */
package kd.bd.mpdm.common.calendar.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.botp.EcoCommonHelper;
import kd.bd.mpdm.common.calendar.CalendarDateCollComparatorImpl;
import kd.bd.mpdm.common.calendar.ICalendarService;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

/**
 * Object types are "A" (organization), "B" (workshop) and "C" (work center), as mapped in
 * getBizObjectFieldByType. Model "B" selects the iseffectplan flag, "C" selects iseffectproject,
 * and anything else selects iseffectproduct.
 */
public class CalendarServiceImpl implements ICalendarService {

	/**
	 * Application key passed to every ResManager.loadKDString call in this class.
	 */
	private static final String APPPARAM = "bd-mpdm-common";
	/**
	 * Header fields of mpdm_calendar that are copied into each calendar JSON.
	 * getCalendarSelectProperties joins the same array into the load list, so a field added here
	 * is both loaded and output.
	 */
	private static final String[] CALENDAR_HEAD_FIELDS = new String[] { "id", "number", "name", "startdate",
			"enddate", "issunrest", "ismonrest", "istuerest", "iswedrest", "isthurest", "isfrirest", "issatrest" };

	private static final Log log = LogFactory.getLog(CalendarServiceImpl.class);

	/**
	 * Shared instance held by getInstance.
	 */
	private static CalendarServiceImpl impl;
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CalendarServiceImpl getInstance() {
		if (impl == null) {
			impl = new CalendarServiceImpl();
		}
		return impl;
	}
	
	@Override
	public Set<Long> getCalendarIdSet(Long bizDataId, String bizObjectType, String fromModel) {
		// Several setting rows can point to the same calendar; the set collapses them, and it
		// stays empty when no effective setting is found at any fallback level.
		Set<Long> idSet = new HashSet<Long>(16);
		
		// Only the entry calendar is selected, under the alias calendarid that the loop reads.
		String selectFields = "entryentity.calendar calendarid";
		DynamicObjectCollection coll = loopQueryCalendarSetColl(bizDataId, bizObjectType, fromModel, null, selectFields);
		
		for (DynamicObject data : coll) {
			idSet.add(data.getLong("calendarid"));
		}
		
		return idSet;
	}
	
	/**
	 *业务对象设置方案的循环查询
	 * @param bizDataId 业务对象数据ID
	 * @param bizObjectType 业务对象类型
	 * @param fromModel 应用模型（制造计划模型B、制造生产模型C、默认模型A）
	 * @param calendarId 生产日历ID
	 * @param selectFields 查询字段
	 * @return 方案单据行数据集合
	 */
	private DynamicObjectCollection loopQueryCalendarSetColl(Long bizDataId, String bizObjectType, String fromModel, Long calendarId, String selectFields) {
		// A null calendarId adds no calendar condition, so every effective entry of the object is
		// returned.
		DynamicObjectCollection coll = queryCalendarSetColl(bizDataId, bizObjectType, fromModel, calendarId, selectFields, null);
		
		if (coll.isEmpty()) {
			// Work-center fallback: if the work center has no workshop, query the creating
			// organization as type "A"; otherwise switch to its workshop.
			if ("C".equals(bizObjectType)) {
				DynamicObject workCenter = getWorkCenter(bizDataId);
				Long workShopId = getWorkShopIdByWorkCenter(workCenter);
				
				if (isNullLong(workShopId)) {
					Long orgId = getOrgIdByWorkCenter(workCenter);
					
					coll = queryCalendarSetColl(orgId, "A", fromModel, calendarId, selectFields, null);
				}
				else {
					// Rewriting the type to "B" lets the next block run as well. A work center
					// whose workshop also has no setting therefore ends at the workshop's
					// organization: work center, then workshop, then organization.
					bizObjectType = "B";
					bizDataId = workShopId;
					
					coll = queryCalendarSetColl(bizDataId, bizObjectType, fromModel, calendarId, selectFields, null);
				}
			}
		}
		
		// Runs for a direct "B" request or for one rewritten from "C". A type "A" request has no
		// further fallback and may return empty.
		if (coll.isEmpty()) {
			if ("B".equals(bizObjectType)) {
				Long orgId = getOrgIdByWorkShop(bizDataId);
				
				coll = queryCalendarSetColl(orgId, "A", fromModel, calendarId, selectFields, null);
			}
		}
		
		return coll;
	}
	
	/**
	 * ANDs the object type, the id field for that type, the model's effect flag on the entry,
	 * calendar enable "1", calendar status "C", an optional calendar id and an optional extra
	 * filter. The conditions are on entryentity fields, so the result has one row per matching
	 * entry.
	 */
	private DynamicObjectCollection queryCalendarSetColl(Long bizDataId, String bizObjectType, 
			String fromModel, Long calendarId, String selectProperties, QFilter otherQfilter) {
		String effectBizField = "entryentity." + getEffectFieldByModel(fromModel);
		
		QFilter qf = new QFilter("objecttype", "=", bizObjectType);
		qf.and(new QFilter(getBizObjectFieldByType(bizObjectType), "=", bizDataId));
		qf.and(new QFilter(effectBizField, "=", true));
		qf.and(new QFilter("entryentity.calendar.enable", "=", "1"));
		qf.and(new QFilter("entryentity.calendar.status", "=", "C"));
		// A calendarId of null or 0 leaves the calendar unrestricted.
		if (!isNullLong(calendarId)) {
			qf.and(new QFilter("entryentity.calendar", "=", calendarId));
		}
		if (otherQfilter != null) {
			qf.and(otherQfilter);
		}
		
		DynamicObjectCollection coll = QueryServiceHelper.query("mpdm_calendarset", selectProperties, 
				new QFilter[] { qf });
		
		return coll;
	}
	
	/**
	 * An absent reference read as 0 counts the same as a null id.
	 */
	private boolean isNullLong(Long data) {
		return data == null || data.equals(0L);
	}
	
	/**
	 * 根据工作中心获取车间ID
	 */
	private Long getWorkShopIdByWorkCenter(DynamicObject workCenter) {
		// Returns 0 when the work center has no workshop; callers test the result with isNullLong.
		DynamicObject workShop = workCenter.getDynamicObject("workshop");
		return workShop == null ? 0l : workShop.getLong("id");
	}
	
	/**
	 * 根据工作中心获取生产组织ID
	 */
	private Long getOrgIdByWorkCenter(DynamicObject workCenter) {
		// Returns 0 when no creating organization is set.
		DynamicObject createorg = workCenter.getDynamicObject("createorg");
		return createorg == null ? 0l : createorg.getLong("id");
	}
	
	private DynamicObject getWorkCenter(Long workCenterId) {
		// Loads only createorg and workshop from the cache, which is all the fallback steps read.
		return BusinessDataServiceHelper.loadSingleFromCache(workCenterId, "mpdm_workcentre", "createorg,workshop");
	}
	
	/**
	 * 根据车间ID获取生产组织ID
	 */
	private Long getOrgIdByWorkShop(Long workShopId) {
		// The loaded workshop is dereferenced directly, so workShopId must name an existing
		// mpdm_workshopsetup record.
		DynamicObject workShop = BusinessDataServiceHelper.loadSingleFromCache(workShopId, "mpdm_workshopsetup", "createorg");
		
		DynamicObject createorg = workShop.getDynamicObject("createorg");
		return createorg == null ? 0l : createorg.getLong("id");
	}
	
	/**
	 * Case-insensitive. Null or any other code falls to the product flag, for example "A" gives
	 * iseffectproduct.
	 */
	private String getEffectFieldByModel(String fromModel) {
		return "B".equalsIgnoreCase(fromModel) ? "iseffectplan" : 
			"C".equalsIgnoreCase(fromModel) ? "iseffectproject" : "iseffectproduct";
	}
	
	/**
	 * Case-insensitive. "B" gives workshop, "C" gives workcenter, and anything else, including
	 * null, gives org.
	 */
	private String getBizObjectFieldByType(String bizObjectType) {
		return "B".equalsIgnoreCase(bizObjectType) ? "workshop" : 
			"C".equalsIgnoreCase(bizObjectType) ? "workcenter" : "org";
	}
	
	@Override
	public JSONObject getCalendarData(Long bizDataId, String bizObjectType, String fromModel, Long calendarId, 
			Date fromDate, Date toDate) {
		// The public form always includes the calendar header fields and the per-row class system.
		return getCalendarData(bizDataId, bizObjectType, fromModel, calendarId, fromDate, toDate, true);
	}

	/**
	 * Returns issuccessful, msg, count and data, where data is a JSON array string with one
	 * element per setting entry row. isQueryHead controls both the header load and whether
	 * classsystem is added. Any exception is turned into a failed result carrying the stack-trace
	 * text instead of being thrown.
	 */
	private JSONObject getCalendarData(Long bizDataId, String bizObjectType, String fromModel, Long calendarId, 
			Date fromDate, Date toDate, boolean isQueryHead) {
		String selectFields = getCalendarSetpeoperties();
		
		// Default failure result returned when no effective setting row is found.
		JSONObject result = buildResultJs(false, ResManager.loadKDString("未查询到日历信息。", "CalendarBusImpl_01", APPPARAM), 0, "");
		
		try {
			DynamicObjectCollection coll = loopQueryCalendarSetColl(bizDataId, bizObjectType, fromModel, calendarId, selectFields);
			if (coll.isEmpty()) {
				return result;
			}
			
			// Distinct ids, so each calendar's header and dates are queried once even when several
			// rows share a calendar.
			Set<Long> calendarIdSet = coll.stream().map(p -> p.getLong("calendarid")).collect(Collectors.toSet());
			Map<Long, JSONObject> calendarWorkDateMap = bulidCalendarWorkDateMap(calendarIdSet, fromDate, toDate, isQueryHead);
			
			JSONArray calendarWorkDateArray = buildWorkDateArray(coll, calendarWorkDateMap, fromModel, fromDate, toDate, isQueryHead);
			
			// count is the number of setting rows, not the number of distinct calendars.
			return buildResultJs(true, "", coll.size(), calendarWorkDateArray.toJSONString());
		}
		catch(Exception e) {
			String errorMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
			
			return buildResultJs(false, errorMsg, 0, "");
		}
	}
	
	/**
	 * The aliases entryid, calendarid and classsystem are the names that buildWorkDateArray and
	 * getWorkDateEntry read.
	 */
	private String getCalendarSetpeoperties() {
		return "id,org,objecttype,workshop,workcenter,entryentity.id entryid,entryentity.calendar calendarid,entryentity.classsystem classsystem";
	}
	
	/**
	 * For each setting row, takes that calendar's JSON from the map, optionally adds classsystem,
	 * gathers marked dates for the row and its fallback objects, and writes them over
	 * workdateentry. Rows with the same calendar id get the same JSONObject from the map, so
	 * values put for one row are also seen through the other.
	 */
	private JSONArray buildWorkDateArray(DynamicObjectCollection coll, 
			 Map<Long, JSONObject> calendarWorkDateMap, String fromModel, 
			 Date fromDate, Date toDate, boolean addClassSystem) {
		// Every calendar id of coll is a key of calendarWorkDateMap, because that map is built
		// from the same id set.
		JSONArray calendarWorkDateArray = new JSONArray(coll.size());
		
		for (DynamicObject data : coll) {
			Long curCalendarid = data.getLong("calendarid");
			Long setEntryid = data.getLong("entryid");
			
			JSONObject calendarWorkDateJs = calendarWorkDateMap.get(curCalendarid);
			if (addClassSystem) {
				calendarWorkDateJs.put("classsystem", data.getLong("classsystem"));
			}
			
			JSONObject setMakeDateJs = new JSONObject();
			String dataObjectType = data.getString("objecttype");
			// The id used for mark lookups follows the row's own type: workcenter for "C",
			// workshop for "B", org otherwise.
			Long dataId = "C".equals(dataObjectType) ? data.getLong("workcenter") : 
				("B".equals(dataObjectType) ? data.getLong("workshop") : data.getLong("org"));
					
			loopQueryCalendarMarkSetData(setEntryid, dataObjectType, dataId, fromModel, curCalendarid, fromDate, toDate, 
											setMakeDateJs);
			
			// setMakeDateJs is always non-null here. An empty result leaves the calendar's own
			// dates as they are.
			if (setMakeDateJs != null && !setMakeDateJs.isEmpty()) {
				Set<String> markDateSet = setMakeDateJs.keySet();
				JSONObject workDateEntryJs = calendarWorkDateJs.getJSONObject("workdateentry");
				
				for (String markDates : markDateSet) {
					// A marked value replaces the calendar's type for the same day key. For
					// example, a day typed "1" in the calendar and marked "2" in the setting ends
					// as "2".
					workDateEntryJs.put(markDates, setMakeDateJs.getString(markDates));
				}
			}
			calendarWorkDateArray.add(calendarWorkDateJs);
		}
		
		return calendarWorkDateArray;
	}
	
	/**
	 * 循环查询标识方案的标识日期数据
	 * @param entryId 日历行数据ID
	 * @param bizObjectType 业务对象类型
	 * @param bizDataId 业务对象数据ID
	 * @param fromModel 引用模型
	 * @param calendarid 生产日历ID
	 * @param fromDate 起始日期
	 * @param toDate 截至日期
	 * @param setDateJs 生成的标识方案的标识日期
	 */
	private void loopQueryCalendarMarkSetData(Long entryId, String bizObjectType, Long bizDataId, 
			String fromModel, Long calendarid, Date fromDate, Date toDate, JSONObject setDateJs) {
		// Precedence is: the setting entry row itself, then the work center's workshop or
		// organization, then the workshop's organization. putSetMarkWorkDateCollToJs keeps the
		// first value written per day, so earlier sources win.
		String selectProperties = getSetProperties();
		// Null when both bounds are null.
		QFilter workDateQFilter = getSetWorkDateFilter(fromDate, toDate);
		
		// The entry row is matched by its id alone, whatever the object type.
		if (!isNullLong(entryId)) {
			QFilter qf = new QFilter("entryentity.id", "=", entryId);
			
			DynamicObjectCollection coll = QueryServiceHelper.query("mpdm_calendarset", selectProperties, 
					new QFilter[] { qf, workDateQFilter });
			
			putSetMarkWorkDateCollToJs(coll, setDateJs);
		}
		
		// Unlike loopQueryCalendarSetColl, the parent levels are always added here, not only when
		// the row itself had no marks. They only fill days that are still missing.
		if ("C".equals(bizObjectType)) {
			DynamicObject workCenter = getWorkCenter(bizDataId);
			Long workShopId = getWorkShopIdByWorkCenter(workCenter);
			
			if (isNullLong(workShopId)) {
				Long orgId = getOrgIdByWorkCenter(workCenter);
				
				DynamicObjectCollection coll = queryCalendarSetColl(orgId, "A", fromModel, calendarid, selectProperties, workDateQFilter);
				putSetMarkWorkDateCollToJs(coll, setDateJs);
			}
			else {
				// Rewriting to "B" makes the next block also add the marks of the workshop's
				// organization.
				bizObjectType = "B";
				bizDataId = workShopId;
				
				DynamicObjectCollection coll = queryCalendarSetColl(bizDataId, bizObjectType, fromModel, calendarid, selectProperties, workDateQFilter);
				putSetMarkWorkDateCollToJs(coll, setDateJs);
			}
		}
		
		if ("B".equals(bizObjectType)) {
			Long orgId = getOrgIdByWorkShop(bizDataId);
			DynamicObjectCollection coll = queryCalendarSetColl(orgId, "A", fromModel, calendarid, selectProperties, workDateQFilter);
			putSetMarkWorkDateCollToJs(coll, setDateJs);
		}
	}
	
	/**
	 * Gives both bounds ANDed, a single bound, or null when neither date is set.
	 */
	private QFilter getSetWorkDateFilter(Date fromDate, Date toDate) {
		QFilter qf1 = null, qf2 = null;
		
		if (fromDate != null) {
			qf1 = new QFilter("entryentity.dateentry.workdate", ">=", fromDate);
		}
		if (toDate != null) {
			qf2 = new QFilter("entryentity.dateentry.workdate", "<=", toDate);
		}
		
		return qf1 == null ? qf2 : (qf2 == null ? qf1 : qf1.and(qf2));
	}
    
	/**
	 * Rows without a work date are skipped. For example, if the row query already put "2" for a
	 * day and a parent level later offers "1" for the same day, the day keeps "2".
	 */
	private void putSetMarkWorkDateCollToJs(DynamicObjectCollection coll, JSONObject setDateJs) {
		if (coll == null || coll.isEmpty()) {
			return;
		}
		
		// The formatter is local to each call; the key only has day precision.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		for (DynamicObject data : coll) {
			Date workDate = data.getDate("workdate");
			
			if (workDate != null) {
				String dates = dateFormat.format(workDate);
				
				if (!setDateJs.containsKey(dates)) {
					setDateJs.put(dates, data.getString("datetype"));
				}
			}
		}
	}
	
	/**
	 * The workdate and datetype aliases are the names read by putSetMarkWorkDateCollToJs; the date
	 * entries sit two levels below the header.
	 */
	private String getSetProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("id");
		sb.append(",org");
		sb.append(",objecttype");
		sb.append(",workshop");
		sb.append(",workcenter");
		sb.append(",entryentity.id entryid");
		sb.append(",entryentity.calendar calendarid");
		
		sb.append(",entryentity.dateentry.workdate workdate");
		sb.append(",entryentity.dateentry.datetype datetype");
		
		return sb.toString();
	}
	
	/***
	 * 构建日历的工作日数据
	 * @param calendarIdSet 日历ID集合
	 * @param fromDate 起始日期
	 * @param toDate 截至日期
	 * @param isQueryHead 是否查询表头字段
	 * @return map对象：K：日历id V:日历工作日数据
	 */
	private Map<Long, JSONObject> bulidCalendarWorkDateMap(Set<Long> calendarIdSet,
			Date fromDate, Date toDate, boolean isQueryHead) {
		// Every requested id gets an entry. Without a loaded header the JSON holds only id, and
		// without dates in range workdateentry is an empty object.
		Map<Long, JSONObject> dataMap = new HashMap<Long, JSONObject>(16);
		Map<Object, DynamicObject> calendars = new HashMap<Object, DynamicObject>(16);
		
		if (isQueryHead) {
			String selectProprties = getCalendarSelectProperties();
			QFilter qf = new QFilter("id", "in", calendarIdSet);
			
			// Skipped when isQueryHead is false, so calendars stays empty and putCalendarToJs
			// writes only the id.
			calendars = BusinessDataServiceHelper.loadFromCache("mpdm_calendar", selectProprties, new QFilter[] { qf });	
		}
		Map<Long, JSONObject> workDateMap = getCalendarWorkDataMap(calendarIdSet, fromDate, toDate);
		
		for (Long calendarId : calendarIdSet) {
			DynamicObject calendar = calendars.get(calendarId);
			
			// Lookup by the Long id matches the primary-key keys of the loaded map.
			JSONObject calendarJs = putCalendarToJs(calendar, calendarId);
			
			JSONObject workDateJs = workDateMap.get(calendarId);
			// An empty object rather than null, so buildWorkDateArray can always put marked dates
			// into it.
			calendarJs.put("workdateentry", workDateJs == null ? new JSONObject() : workDateJs);
			
			dataMap.put(calendarId, calendarJs);
		}
		
		return dataMap;
	}
	
	/**
	 * Copies each header field, turning Date values into yyyy-MM-dd strings. A null calendar
	 * yields just the id.
	 */
	private JSONObject putCalendarToJs(DynamicObject calendar, Long id) {
		JSONObject data = new JSONObject();
		
		if (calendar == null) {
			data.put("id", id);
		}
		else {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			
			for (String field : CALENDAR_HEAD_FIELDS) {
				Object value = calendar.get(field);
				
				if (value instanceof Date) {
					value = dateFormat.format((Date)value);
				}
				data.put(field, value);
			}
		}
		
		return data;
	}
	
	/**
	 * Produces the comma-joined field list, such as "id,number,...,issatrest".
	 */
	private String getCalendarSelectProperties() {
		StringBuilder sb = new StringBuilder();
		
		for (String field : CALENDAR_HEAD_FIELDS) {
			sb.append(field).append(",");
		}
		
		// Drops the trailing comma left by the loop.
		return sb.toString().substring(0, sb.toString().length() - 1);
	}
	
	/**
	 * Runs one query for all ids, with the date range applied to dateentry. It builds calendar id
	 * to {yyyy-MM-dd: datetype}. Calendars with no rows in range are absent from the map.
	 */
	private Map<Long, JSONObject> getCalendarWorkDataMap(Set<Long> calendarIdSet, Date fromDate, Date toDate) {
		Map<Long, JSONObject> maps = new HashMap<Long, JSONObject>(calendarIdSet.size());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		QFilter qf = new QFilter("id", "in", calendarIdSet);
		if (fromDate != null) {
			qf.and(new QFilter("dateentry.workdate", ">=", fromDate));
		}
		if (toDate != null) {
			qf.and(new QFilter("dateentry.workdate", "<=", toDate));
		}
		
		String selectProprties = "id,dateentry.workdate workdate,dateentry.datetype datetype";
		DynamicObjectCollection coll = QueryServiceHelper.query("mpdm_calendar", selectProprties, new QFilter[] { qf });
		
		for (DynamicObject data : coll) {
			Long calendarId = data.getLong("id");
			JSONObject workDateJson = maps.get(calendarId);
			
			if (workDateJson == null) {
				workDateJson = new JSONObject();
			}
			// The query returns one row per date entry; if two rows format to the same day, the
			// later one overwrites.
			workDateJson.put(dateFormat.format(data.getDate("workdate")), data.getString("datetype"));
			
			maps.put(calendarId, workDateJson);
		}
		
		return maps;
	}
	
	/**
	 * Envelope shared by all calendar-data results; data carries a JSON string, not an array
	 * object.
	 */
	private JSONObject buildResultJs(boolean isTrue, String msg, int count, String data) {
		JSONObject resultObject = new JSONObject();
		resultObject.put("issuccessful", isTrue);
		resultObject.put("msg", msg);
		resultObject.put("count", count);
		resultObject.put("data", data);
		
		return resultObject;
	}

	/**
	 * 获取指定日期的工作日类型
	 * @param bizDataId 业务对象数据ID
	 * @param bizObjectType 业务对象类型
	 * @param fromModel 应用模型（制造计划模型B、制造生产模型C、默认模型A）
	 * @param calendarId 生产日历ID
	 * @param queryDate 指定查询日期
	 * @return 日期类型（生产日:1）；出错时返回以error:开头的信息
	 */
	@Override
	public String getWorkDateType(Long bizDataId, String bizObjectType, String fromModel, Long calendarId, Date queryDate) {
		// Returns the type stored for the day, null when the day has no entry, or a text starting
		// with "error:" on failure. Only the first element of the data array is read, so with
		// several setting rows the first row's calendar decides.
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			String queryDates = dateFormat.format(queryDate);
			// Formatting and reparsing drops the time of day, so the query covers the whole day
			// from 00:00:00 to 23:59:59.
			Date fromDate = dateTimeFormat.parse(queryDates + " 00:00:00");
			Date toDate = dateTimeFormat.parse(queryDates + " 23:59:59");
			
			JSONObject resultJs = getCalendarData(bizDataId, bizObjectType, fromModel, calendarId, fromDate, toDate, false);
			
			boolean isSuccessful = resultJs.getBoolean("issuccessful");
			if (!isSuccessful) {
				return "error:" + resultJs.getString("msg");
			}
			
			String resultData = resultJs.getString("data");
			
			JSONArray dataArray = JSON.parseArray(resultData);
			// Reached only on success, which requires at least one setting row, so the array has
			// an element.
			JSONObject calendarWorkDateJs = dataArray.getJSONObject(0);
			JSONObject workDateEntryJs = calendarWorkDateJs.getJSONObject("workdateentry");
			
			// The key has the same yyyy-MM-dd format used to build workdateentry.
			return workDateEntryJs.getString(queryDates);
		}
		catch (ParseException e) {
			return "error:parse date error。";
		}
	}

	/**
	 * 获取指定日期相隔n工作日的日期
	 * @param bizDataId 业务对象数据ID
	 * @param bizObjectType 业务对象类型
	 * @param fromModel 应用模型（制造计划模型B、制造生产模型C、默认模型A）
	 * @param calendarId 生产日历ID
	 * @param startDate 开始日期
	 * @param toDays 相隔工作日(前后工作日)
	 * @return 若跨天等异常情况返回空；若指定负值，则返回指定日期之前的第(-)N个工作日
	 */
	@Override
	public Date getRecentlyWorkDate(Long bizDataId, String bizObjectType, String fromModel, Long calendarId, Date startDate,
			int toDays) {
		// Zero days means the start date itself. Otherwise the search walks forward or back in
		// batch windows and counts days of type "1" until |toDays| are found.
		if (toDays == 0) {
			return startDate;
		}
		
		String selectFields = getCalendarSetpeoperties();
		
		DynamicObjectCollection coll = loopQueryCalendarSetColl(bizDataId, bizObjectType, fromModel, calendarId, selectFields);
		
		if (coll.isEmpty()) {
			return null;
		}
		
		// Negative when toDays is negative, so addDay with it moves backwards. For example, toDays
		// 3 gives 6-day windows and toDays -2 gives 4-day windows before the start.
		int oneBatchDays = toDays * 2;
		
		Date nextWorkDate = null;
		int loop = 0;
		int workDateDays = 0;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Set<String> daySet = new HashSet<String>(64);
		int mathAbsSize = Math.abs(toDays);
		
		while (nextWorkDate == null) {
			// Forward with S as start and toDays 3: batch one spans S to S+6, and startDate then
			// becomes S+6 for batch two. Backward windows end at startDate and move it to their
			// beginning. The begin date passed to getWorkDateEntry is truncated to midnight so the
			// start day's entry is included.
			Date beginDate = toDays > 0 ? startDate : DateUtils.addDay(startDate, oneBatchDays);
			Date endDate = toDays > 0 ? DateUtils.addDay(startDate, oneBatchDays) : startDate;
			startDate = toDays > 0 ? endDate : beginDate;
			
			// After 30 windows without enough work days, the loop stops and null is returned.
			if (++ loop > 30) {
				// 超过30批次查询，仍跨天
				break;
			}
			// 日期行为当天零点，按开始当天零点查询
			JSONObject workDateEntryJs = getWorkDateEntry(coll, fromModel, calendarId, org.apache.commons.lang3.time.DateUtils.truncate(beginDate, Calendar.DATE), endDate);
			
			// Scanning starts on the near edge and steps off it before checking, so the start day
			// itself is never counted.
			Date currentDate = toDays > 0 ? beginDate : endDate;
			
			while (true) {
				currentDate = DateUtils.addDay(currentDate, toDays > 0 ? 1 : -1);
				// Leaves the window once the day passes either edge; the next batch continues from
				// the far edge.
				if (currentDate.compareTo(endDate) > 0 || currentDate.compareTo(beginDate) < 0) {
					break;
				}
				
				String currentDates = dateFormat.format(currentDate);
				// A day already examined in an earlier batch is not counted again.
				if (daySet.add(currentDates)) {
					String workType = workDateEntryJs.getString(currentDates);
					// A day with no entry in the calendar ends the whole search with null instead
					// of being skipped.
					if (workType == null) {
						return null;
					}
					// Only type "1" counts as a work day; every other type is passed over.
					if ("1".equals(workType)) {
						workDateDays ++ ;
						if (workDateDays >= mathAbsSize) {
							nextWorkDate = currentDate;
							break;	
						}
					}
				}
			}
		}
		
		return nextWorkDate;
	}
	
	/**
	 * Rebuilds the date map and row array for the window without header or class system, and
	 * returns the first row's workdateentry.
	 */
	private JSONObject getWorkDateEntry(DynamicObjectCollection coll, String fromModel, 
			Long calendarId, Date fromDate, Date toDate) {
		Set<Long> calendarIdSet = coll.stream().map(p -> p.getLong("calendarid")).collect(Collectors.toSet());
		
		Map<Long, JSONObject> calendarWorkDateMap = bulidCalendarWorkDateMap(calendarIdSet, fromDate, toDate, false);
		
		JSONArray calendarWorkDateArray = buildWorkDateArray(coll, calendarWorkDateMap, fromModel, fromDate, toDate, false);
		
		JSONObject calendarWorkDateJs = calendarWorkDateArray.getJSONObject(0);
		
		return calendarWorkDateJs.getJSONObject("workdateentry");
	}
	
	/**
	 * Selects organization-structure rows of the given view whose isfreeze is "0" or unset, and
	 * returns the distinct organization ids.
	 */
	private Set<Long> getOrgIdSet(Long viewId) {
		QFilter filterTreetype = new QFilter("view", "=", viewId);
		
	    QFilter freezeFilter = new QFilter("isfreeze", "=", "0");
	    QFilter freezeFilter1 = new QFilter("isfreeze", "is null", null);
	    // The OR makes records with no isfreeze value count as not frozen.
	    freezeFilter = freezeFilter.or(freezeFilter1);

		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", "id, org.id org",
				new QFilter[] { filterTreetype, freezeFilter }, "level");
		
		return orgCol.stream().map(p -> p.getLong("org")).collect(Collectors.toSet());
	}
	
	@Override
	public String syncCalendar(Long calendarId, Long calendarSetId, String opKey) {
		// With neither id given there is nothing to select, so nothing is synced and no log is
		// written.
		if (isNullLong(calendarId) && isNullLong(calendarSetId)) {
			// 不能同时为空
			return "";
		}
		
		// 先同步到计划日历，再同步到生产组织、车间、工作中心；有错误时记录同步日志
		String errorMsgA = syncCalendarToPlanCalendar(calendarId, calendarSetId, opKey);
		// Each sync catches its own exceptions and returns error text, so the second always runs
		// after the first.
		String errorMsgB = syncCalendarToProudctOrg(calendarId, calendarSetId, opKey);
		
		// Either message alone, or both joined by a space. For example, "a" and "" give "a", while
		// "a" and "b" give "a b".
		String allErrorMsg = StringUtils.isEmpty(errorMsgA) ? errorMsgB : (StringUtils.isEmpty(errorMsgB) ? errorMsgA : errorMsgA + " " + errorMsgB);
		if (!StringUtils.isEmpty(allErrorMsg)) {
			log.error(allErrorMsg);
			
			// updatedata keeps the first 240 characters and updatedata_tag keeps the full text.
			DynamicObject syncLog = genSyncLog(ResManager.loadKDString("生产日历同步错误", "CalendarServiceImpl_9", APPPARAM),null, null, calendarSetId);
			syncLog.set("updatedata", getSimpleSql(allErrorMsg));
			syncLog.set("updatedata_tag", allErrorMsg);
			syncLog.set("remark", "calendarId:" + calendarId + ",calendarSetId:" + calendarSetId);
			SaveServiceHelper.save(new DynamicObject[] { syncLog });
		}
		
		return allErrorMsg;
	}
	
	/**
	 * 同步到生产组织下的生产日历（车间属性、工作中心）的生产日历
	 * @param calendarId 当前生产日历ID
	 * @param calendarSetId 日历方案ID
	 * @param opKey 操作标识
	 * @return 错误信息
	 */
	private String syncCalendarToProudctOrg(Long calendarId, Long calendarSetId, String opKey) {
		/** 查询在方案（默认模型）中的生效生产日历 **/
		if (opKey.startsWith("calendar_op_")) {
			// 日历单据操作不触发此同步
			return "";
		}
		// Collects messages for every skipped or failed row. Any exception is caught at the end
		// and appended, so the method returns text rather than throwing.
		StringBuilder errorMsg = new StringBuilder();
		
		try {
			// Product-model effect flag, with optional set and calendar restrictions; each result
			// row is one setting entry.
			QFilter qf = new QFilter("entryentity.iseffectproduct", "=", true);
			
			if (!isNullLong(calendarSetId)) {
				qf.and(new QFilter("id", "=", calendarSetId));
			}
			if (!isNullLong(calendarId)) {
				qf.and(new QFilter("entryentity.calendar", "=", calendarId));
			}
			
			Map<Long, Boolean> org2sync = new HashMap<>(16); // 不同组织是否勾选同步生产日历
			Map<String, Map<Long, DynamicObject>> cacheMap = new HashMap<String, Map<Long, DynamicObject>>(16); // 按对象类型实体分别缓存
			// Remark text written to every sync log created by this call.
			String remark = "calendarId:" + calendarId + ",calendarSetId:" + calendarSetId + ",opKey:" + opKey;
			
			String selectProperties = "id,objecttype,org,workshop,workcenter,entryentity.calendar calendarid,entryentity.id entryid,entryentity.classsystem classsystem";
			DynamicObjectCollection coll = QueryServiceHelper.query("mpdm_calendarset", selectProperties, new QFilter[] { qf });
			// A given set with no product-effective entries clears the calendar and class system
			// on that set's target object instead.
			if (coll.isEmpty() && !isNullLong(calendarSetId)) {
				// 查询不到生效方案时，按方案ID处理
				
				/** 将对应业务数据使用的生产日历及班制置空 **/
				DynamicObject data = QueryServiceHelper.queryOne("mpdm_calendarset", selectProperties, new QFilter[] { new QFilter("id", "=", calendarSetId) });
				
				// queryOne takes a single row of the set, so only its header values are used.
				String objectType = data.getString("objecttype");
				Long orgId = data.getLong("org");
				
				String updateTag = getUpdateTag(objectType);
				
				// Loaded before the parameter check because its name is needed for the message.
				DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
				if (!isSyncProductOrg(orgId, org2sync)) {
					errorMsg.append(String.format(ResManager.loadKDString("组织“%1$s”对应的系统参数【同步历史版本日历设置】未启用，不进行%2$s的同步。", "CalendarServiceImpl_11", APPPARAM), org.getString("name"), updateTag));
					return errorMsg.toString();
				}
				
				// The target is the organization for "A", the workshop for "B", and otherwise the
				// work center.
				Long bizDataId = "A".equals(objectType) ? orgId : ("B".equals(objectType) ? data.getLong("workshop") : data.getLong("workcenter"));
				
				String queryProperties = getProductSelectProperties(objectType);
				String entityNumber = getEntityNumber(objectType);
				
				// Only this id is in the set, so getProductOrgData loads just this one object.
				Set<Long> allBizDataId = new HashSet<Long>(16);
				allBizDataId.add(bizDataId);
				
				DynamicObject bizDataObj = getProductOrgData(bizDataId, allBizDataId, cacheMap, entityNumber, queryProperties);
				
				if (bizDataObj != null) {
					String oldDatas = getOldDataStr(bizDataObj, objectType);
					
					// Writing 0 for both ids clears the references; for a work center only the
					// calendar field is written.
					String saveMsg = saveBizDataObj(bizDataObj, objectType, 0L, 0L);
	                if (!StringUtils.isEmpty(saveMsg)) {
	                	// The calendar number is left blank because no calendar applies here.
	                	errorMsg.append(String.format(ResManager.loadKDString("组织“%1$s”，生产日历编码“%2$s”同步更新%3$s时发生错误：%4$s", "CalendarServiceImpl_1", APPPARAM), org.getString("name"), "", updateTag, saveMsg));
	    			}
	                else {
	                	createSyncLog(bizDataId, updateTag, null, org, objectType, data.getLong("id"), bizDataObj, oldDatas, "", remark);
	                }
				}
				
				return errorMsg.toString();
			}
			
			// Ids of every row are gathered per kind so getProductOrgData can load all objects of
			// one entity in a single query on first use. Rows of other types add their 0 or unused
			// ids too.
			Set<Long> orgIdSet = coll.stream().map(p -> p.getLong("org")).collect(Collectors.toSet());
			Set<Long> workshopIdSet = coll.stream().map(p -> p.getLong("workshop")).collect(Collectors.toSet());
			Set<Long> workcenterIdSet = coll.stream().map(p -> p.getLong("workcenter")).collect(Collectors.toSet());
			
			
			// Each row targets the object named by its own type and id.
			for (DynamicObject data : coll) {
				Long orgId = data.getLong("org");
				String objectType = data.getString("objecttype");
				String updateTag = getUpdateTag(objectType);
				
				// Organizations without the parameter enabled get a message and are skipped; the
				// result is cached per organization in org2sync.
				if (!isSyncProductOrg(orgId, org2sync)) {
					DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
					errorMsg.append(String.format(ResManager.loadKDString("组织“%1$s”对应的系统参数【同步历史版本日历设置】未启用，不进行%2$s的同步。", "CalendarServiceImpl_11", APPPARAM), org.getString("name"), updateTag));
					continue;
				}
				
				DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
				DynamicObject calendar = getCalendarObj(data.getLong("calendarid"));
				
				// && binds tighter than ||. A row passes when a calendarId was given, or when its
				// calendar is enabled ("1") and audited ("C"). For example, with no calendarId and
				// a disabled calendar, the else branch adds a message.
				if (calendarId != null && !calendarId.equals(0L) || checkCalendarIsEnable(calendar)) {
					Long newClassSystemId = data.getLong("classsystem");
					// Work centers hold no class system field, so the comparison uses 0.
					if ("C".equals(objectType)) {
						newClassSystemId = 0L;
					}
					
					Long bizDataId = "A".equals(objectType) ? orgId : ("B".equals(objectType) ? data.getLong("workshop") : data.getLong("workcenter"));
					
					String queryProperties = getProductSelectProperties(objectType);
					String entityNumber = getEntityNumber(objectType);
					
					// The id set for the row's type, so the first load for an entity covers every
					// row of that type.
					Set<Long> allBizDataId = "A".equals(objectType) ? orgIdSet : ("B".equals(objectType) ? workshopIdSet : workcenterIdSet);
					// getNewDataStr leaves out the class system for type "C".
					String newDatas = getNewDataStr(data.getLong("calendarid"), data.getLong("classsystem"), objectType);
					
					DynamicObject bizDataObj = getProductOrgData(bizDataId, allBizDataId, cacheMap, entityNumber, queryProperties);
					
					// A missing target is only created for organizations (fmm_defaultorg). A
					// missing workshop or work center is passed over without a message.
					if (bizDataObj == null) {
						if (isProductOrg(entityNumber)) {
							//需要创建默认日历方案
							DynamicObject productOrg = buildProductOrgData(calendar, newClassSystemId, org);
							
							String saveMsg = saveProductOrg(productOrg);
							if (!StringUtils.isEmpty(saveMsg)) {
			                    errorMsg.append(String.format(ResManager.loadKDString("组织“%1$s”，生产日历编码“%2$s”同步更新%3$s时发生错误：%4$s", "CalendarServiceImpl_1", APPPARAM), org.getString("name"),
			                    		calendar.getString("number"), updateTag, saveMsg));
							}
							else {
								createSyncLog(bizDataId, updateTag, calendar, org, objectType, data.getLong("id"), productOrg, "", newDatas, remark);
							}
						}
					}
					else {
						// An unchanged calendar and class system means no save and no log.
						if (!isDifferentData(bizDataObj, objectType, data.getLong("calendarid"), newClassSystemId)) {
							continue;
						}
						
						String oldDatas = getOldDataStr(bizDataObj, objectType);
						
						// For type "C" no class system field is written, so passing the row's
						// class system has the same effect as 0.
						String saveMsg = saveBizDataObj(bizDataObj, objectType, data.getLong("calendarid"), data.getLong("classsystem"));
						if (!StringUtils.isEmpty(saveMsg)) {
							errorMsg.append(String.format(ResManager.loadKDString("组织“%1$s”，生产日历编码“%2$s”同步更新%3$s时发生错误：%4$s", "CalendarServiceImpl_1", APPPARAM), org.getString("name"), calendar.getString("number"), updateTag, saveMsg));
						}
						else {
							createSyncLog(bizDataId, updateTag, calendar, org, objectType, data.getLong("id"), bizDataObj, oldDatas, newDatas, remark);
						}
					}
				}
				else {
					errorMsg.append(String.format(ResManager.loadKDString("生产日历“%1$s”不处于审核可用状态，不进行%2$s的同步。", "CalendarServiceImpl_12", APPPARAM), 
							calendar.getString("number"), updateTag));
					continue;
				}
			}
		}
		catch(Exception e) {
			errorMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		
		return errorMsg.toString();
	}
	
	/**
	 * Creates and saves one log per target update; oldDatas and newDatas are the text snapshots
	 * built by the callers.
	 */
	private void createSyncLog(Long bizDataId, String updateTag, DynamicObject calendar, DynamicObject org, String objectType, 
			  Long settingId, DynamicObject bizDataObj, String oldDatas, String newDatas, String remark) {
		DynamicObject syncLog = genSyncLog(String.format(ResManager.loadKDString("生产日历同步更新%1$s", "CalendarServiceImpl_2", APPPARAM), updateTag), calendar, org, settingId);
		syncLog.set("nextid", bizDataId);
		syncLog.set("nextnumber", bizDataObj.getString("number"));
		// Maps A to C, B to D, C to E, and anything else to A. The "D" passed by the plan sync
		// therefore gives "A".
		syncLog.set("nexttype", "A".equals(objectType) ? "C" : ("B".equals(objectType) ? "D" : ("C".equals(objectType) ? "E" : "A")));
		// As with updatedata, the plain field is cut to 240 characters and the _tag field keeps
		// the full text.
		syncLog.set("nextolddata", getSimpleSql(oldDatas));
		syncLog.set("nextolddata_tag", oldDatas);
		syncLog.set("updatedata", getSimpleSql(newDatas));
		syncLog.set("updatedata_tag", newDatas);
		syncLog.set("remark", remark);
		SaveServiceHelper.save(new DynamicObject[] { syncLog });
	}
	
	/**
	 * Builds a new fmm_defaultorg with the organization as both org and createorg, its number and
	 * name copied from the organization, and the calendar and class system set. It is enabled
	 * ("1") and audited ("C"), and is saved by the caller through saveProductOrg.
	 */
	private DynamicObject buildProductOrgData(DynamicObject calendar, Long classsysteam, DynamicObject org) {
		DynamicObject data = BusinessDataServiceHelper.newDynamicObject("fmm_defaultorg");
		
		Date currentDate = new Date();
		data.set("createtime", currentDate);
		
		data.set("org", org);
		data.set("number", org.getString("number"));
		data.set("name", org.getString("name"));
		data.set("calendar", calendar);
		data.set("classsysteam", classsysteam);
		
		data.set("enable", "1");
		data.set("status", "C");
		data.set("createorg", org);
		
		data.set("classsysteam", classsysteam);
		
		return data;
	}
	
	/**
	 * Label used in messages and log names: "A" gives the organization label, "B" the workshop
	 * label, and anything else the work-center label.
	 */
	private String getUpdateTag(String objectType) {
		return "A".equals(objectType) ? ResManager.loadKDString("生产组织属性", "CalendarServiceImpl_6", APPPARAM) : ("B".equals(objectType) ? ResManager.loadKDString("车间属性", "CalendarServiceImpl_7", APPPARAM) : ResManager.loadKDString("工作中心", "CalendarServiceImpl_8", APPPARAM));
	}
	
	/**
	 * For "A" writes calendar and classsysteam, for "B" writes fcalendar and classsystem, and for
	 * others writes calendar only. Returns "" on success or the stack-trace text of the failure.
	 */
	private String saveBizDataObj(DynamicObject bizDataObj, String objectType, Long newCalendarId, Long newClassSystemId) {
		String calendarField = "A".equals(objectType) ? "calendar" : ("B".equals(objectType) ? "fcalendar" : "calendar");
		String classSystemField = "A".equals(objectType) ? "classsysteam" : ("B".equals(objectType) ? "classsystem" : "");
		
		// The ids are set directly; 0 is used by the no-effective-setting path to clear the
		// reference.
		bizDataObj.set(calendarField, newCalendarId);
		if (!StringUtils.isEmpty(classSystemField)) {
			bizDataObj.set(classSystemField, newClassSystemId);
		}
		
		try {
			SaveServiceHelper.save(new DynamicObject[] { bizDataObj });
			
			return "";
		}
		catch(Exception e) {
			return ExceptionUtils.getExceptionStackTraceMessage(e);
		}
	}
	
	/**
	 * Missing references read as 0 on both sides. For example, an object with no calendar compared
	 * with new id 0 counts as unchanged.
	 */
	private boolean isDifferentData(DynamicObject bizDataObj, String objectType, Long newCalendarId, Long newClassSystemId) {
		Long oldCalendarId = getOldCalendarId(bizDataObj, objectType);
		Long oldClassSystemId = getOldClassSystemId(bizDataObj, objectType);
		
		return !oldCalendarId.equals(newCalendarId) || !oldClassSystemId.equals(newClassSystemId);
	}
	
	/**
	 * Text snapshot of the current values: calendar text, then a comma and class-system text
	 * except for type "C", then ";".
	 */
	private String getOldDataStr(DynamicObject bizDataObj, String objectType) {
		Long oldCalendarId = getOldCalendarId(bizDataObj, objectType);
		Long oldClassSystemId = getOldClassSystemId(bizDataObj, objectType);
		
		StringBuilder str = new StringBuilder();
		str.append(getCalendarStr(oldCalendarId));
		if (!"C".equals(objectType)) {
			str.append(",");
			str.append(getClassSystemStr(oldClassSystemId));
		}
		str.append(";");
		
		return str.toString();
	}
	
	/**
	 * Same layout as getOldDataStr, built from the new ids, so both log fields can be compared
	 * side by side.
	 */
	private String getNewDataStr(Long newCalendarId, Long newClassSystemId, String objectType) {
		StringBuilder str = new StringBuilder();
		str.append(getCalendarStr(newCalendarId));
		if (!"C".equals(objectType)) {
			str.append(",");
			str.append(getClassSystemStr(newClassSystemId));
		}
		str.append(";");
		
		return str.toString();
	}
	
	/**
	 * Field names match saveBizDataObj, so the value read here is the one that gets overwritten.
	 */
	private Long getOldCalendarId(DynamicObject bizDataObj, String objectType) {
		
		String calendarField = "A".equals(objectType) ? "calendar" : ("B".equals(objectType) ? "fcalendar" : "calendar");
		DynamicObject oldCalendar = bizDataObj.getDynamicObject(calendarField);
		
		return oldCalendar == null ? 0L : oldCalendar.getLong("id");
	}
	
	/**
	 * calendarField here holds the class-system field name. Type "C" has none and reads as 0.
	 */
	private Long getOldClassSystemId(DynamicObject bizDataObj, String objectType) {
		String calendarField = "A".equals(objectType) ? "classsysteam" : ("B".equals(objectType) ? "classsystem" : "");
		if (StringUtils.isEmpty(calendarField)) {
			return 0L;
		}
		
		DynamicObject oldClassSystem = bizDataObj.getDynamicObject(calendarField);
		return oldClassSystem == null ? 0L : oldClassSystem.getLong("id");
	}
	
	/**
	 * Only the organization entity is keyed by creating org, and only it may be created when
	 * missing.
	 */
	private boolean isProductOrg(String entityNumber) {
		return "fmm_defaultorg".equalsIgnoreCase(entityNumber);
	}
	
	/**
	 * Per-entity cache filled once. On the first miss while that entity's cache is empty, it loads
	 * every object whose key is in orgIdSet; later misses for the same entity return null without
	 * querying. For example, a first call with {1,2} loads both, and a later call for 3 gives
	 * null.
	 */
	private DynamicObject getProductOrgData(Long orgId, Set<Long> orgIdSet, Map<String, Map<Long, DynamicObject>> cacheMaps, String entityNumber, String selectProperties) {
		Map<Long, DynamicObject> cacheMap = cacheMaps.computeIfAbsent(entityNumber, k -> new HashMap<Long, DynamicObject>(16));
		DynamicObject dataObject = cacheMap.get(orgId);
		
		if (dataObject == null && cacheMap.isEmpty()) {
			String queryField = isProductOrg(entityNumber) ? "createorg" : "id";
			DynamicObject[] datas = BusinessDataServiceHelper.load(entityNumber, selectProperties, new QFilter[] { new QFilter(queryField, "in", orgIdSet) });
			for (DynamicObject data : datas) {
				// fmm_defaultorg records are cached by their creating organization, since callers
				// pass organization ids for type "A"; the other entities are cached by their own
				// id.
				Long dataId = (Long) (isProductOrg(entityNumber) ? data.getDynamicObject("createorg").getPkValue() : data.getPkValue());
				cacheMap.put(dataId, data);
			}
			
			dataObject = cacheMap.get(orgId);
		}
		
		return dataObject;
	}
	
	/**
	 * The type-specific fields are the ones read and written by getOldCalendarId,
	 * getOldClassSystemId and saveBizDataObj.
	 */
	private String getProductSelectProperties(String objectType) {
		String commonField = "id,number,createorg,";
		
		return commonField + ("A".equals(objectType) ? "calendar,classsysteam" : ("B".equals(objectType) ? "fcalendar,classsystem" : "calendar"));
	}
	
	/**
	 * "A" is fmm_defaultorg, "B" is mpdm_workshopsetup, and anything else is mpdm_workcentre.
	 */
	private String getEntityNumber(String objectType) {
		
		return "A".equals(objectType) ? "fmm_defaultorg" : ("B".equals(objectType) ? "mpdm_workshopsetup" : "mpdm_workcentre");
	}
	
	/**
	 * Enabled means enable "1", and audited means status "C".
	 */
	private boolean checkCalendarIsEnable(DynamicObject calendar) {
		return "1".equals(calendar.getString("enable")) && "C".equals(calendar.getString("status"));
	}
	/**
	 * 禁用计划日历
	 */
	private void disablePlanCalendar(Set<Long> planOrgIdSet, Map<Long, Boolean> org2sync, Long orgId, String opKey, String updateTag, Long calendarSetId) {
		// Only organizations in the plan view with plan sync enabled are touched.
		if (!planOrgIdSet.contains(orgId) || !isSyncPlanCalendar(orgId, org2sync)) {
			return;
		}
		
		// getPlanCalendar only finds the default, enabled, audited calendar, so one already
		// disabled is skipped here.
		DynamicObject planCalendar = getPlanCalendar(orgId);
		if (planCalendar == null) {
			return;
		}
		planCalendar.set("enable", "0");
		planCalendar.set("isfault", "0");
		
		SaveServiceHelper.save(new DynamicObject[] { planCalendar });
		
		DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
		String desc = String.format(ResManager.loadKDString("组织“%1$s”，对计划日历编码“%2$s”进行了禁用并取消默认值的设置，当前操作为：%3$s。", "CalendarServiceImpl_10", APPPARAM), 
				org.getString("name"), planCalendar.getString("number"), opKey);
		
		// The log's production calendar comes from the plan calendar's mpdmcalendar reference.
		DynamicObject syncLog = genSyncLog(String.format(ResManager.loadKDString("生产日历同步更新%1$s", "CalendarServiceImpl_2", APPPARAM), updateTag), planCalendar.getDynamicObject("mpdmcalendar"), org, calendarSetId);
		syncLog.set("nextid", (Long)planCalendar.getPkValue());
		syncLog.set("nextnumber", planCalendar.getString("number"));
		syncLog.set("nexttype", "A");
		syncLog.set("remark", desc);
		SaveServiceHelper.save(new DynamicObject[] { syncLog });
	}
	
	/**
	 * 是否为需要禁用计划日历的日历操作
	 */
	private boolean isDisablePlanCalendarOp(String opKey) {
		// Case-insensitive; only these two calendar operations turn the plan sync into a disable.
		return "calendar_op_unsubmit".equalsIgnoreCase(opKey) ||
			   "calendar_op_disable".equalsIgnoreCase(opKey);
	}
	
	/**
	 * Only organization-type settings that are effective for the plan model; one row per setting
	 * entry.
	 */
	private DynamicObjectCollection queryEffectPlanSettingColl(Long calendarId, Long calendarSetId) {
		String selectProperties = "id,org,entryentity.calendar calendarid,entryentity.id entryid";
		
		// The plan flag is the counterpart of the product flag used by syncCalendarToProudctOrg.
		QFilter qf = new QFilter("entryentity.iseffectplan", "=", true);
		qf.and(new QFilter("objecttype", "=", "A"));
		if (!isNullLong(calendarSetId)) {
			qf.and(new QFilter("id", "=", calendarSetId));
		}
		if (!isNullLong(calendarId)) {
			qf.and(new QFilter("entryentity.calendar", "=", calendarId));
		}
		
		return QueryServiceHelper.query("mpdm_calendarset", selectProperties, new QFilter[] { qf });
	}
	
	/**
	 * Returns the organization of the given setting when it is an organization-type setting.
	 */
	private Long getSettingOrgId(Long calendarSetId) {
		QFilter qf = new QFilter("id", "=", calendarSetId);
		qf.and(new QFilter("objecttype", "=", "A"));
		
		DynamicObject head = QueryServiceHelper.queryOne("mpdm_calendarset", "org", new QFilter[] { qf });
		
		return head.getLong("org");
	}
	
	private String syncCalendarToPlanCalendar(Long calendarId, Long calendarSetId, String opKey) {
		// Only organizations of this view receive plan calendars; the same set gates
		// disablePlanCalendar.
		Set<Long> planOrgIdSet = getOrgIdSet(914427355726916608l);// 计划组织视图下的组织
		
		Map<Long, Boolean> org2sync = new HashMap<Long, Boolean>(16);
		
		StringBuilder errorMsg = new StringBuilder();
		
		String updateTag = ResManager.loadKDString("计划日历", "CalendarServiceImpl_5", APPPARAM);
		
		try {
			DynamicObjectCollection coll = queryEffectPlanSettingColl(calendarId, calendarSetId);
			// When a given set has no plan-effective entries, the set's organization loses its
			// default plan calendar instead.
			if (coll.isEmpty() && !isNullLong(calendarSetId)) {
				// 查询不到生效方案时，禁用方案组织的计划日历
				Long orgId = getSettingOrgId(calendarSetId);
				if (orgId != null && !orgId.equals(0L)) {
					disablePlanCalendar(planOrgIdSet, org2sync, orgId, opKey, updateTag, calendarSetId);
				}
				
				return errorMsg.toString();
			}
			
			// Remark text shared by every log written in this loop.
			String remark = "calendarId:" + calendarId + ",calendarSetId:" + calendarSetId + ",opKey:" + opKey;
			for (DynamicObject data : coll) {
				Long orgId = data.getLong("org");
				DynamicObject org = OrgQueryHelper.getDataCacheByID(orgId);
				// Organizations outside the plan view are skipped without a message.
				if (!planOrgIdSet.contains(orgId)) {
					continue;
				}
				if (!isSyncPlanCalendar(orgId, org2sync)) {
					errorMsg.append(String.format(ResManager.loadKDString("组织“%1$s”对应的系统参数【同步计划日历】未启用，不进行计划日历的同步。", "CalendarServiceImpl_14", APPPARAM), org.getString("name")));
					continue;
				}
				DynamicObject calendar = getCalendarObj(data.getLong("calendarid"));
				// Disable operations only disable the default plan calendar and copy no dates.
				if (isDisablePlanCalendarOp(opKey)) {
					disablePlanCalendar(planOrgIdSet, org2sync, orgId, opKey, updateTag, calendarSetId);
					continue;
				}
				
				// Same rule as the organization sync: a given calendarId, or an enabled and
				// audited calendar.
				if (calendarId != null && !calendarId.equals(0L) || checkCalendarIsEnable(calendar)) {
					// Full calendar data for the organization in the plan model ("B"), limited to
					// this row's calendar, with no date bounds and with marked dates applied.
					JSONObject calendarJs = getCalendarData(orgId, "A", "B", data.getLong("calendarid"), null, null);
					boolean isSuccessful = calendarJs.getBoolean("issuccessful");
					if (!isSuccessful) {
						errorMsg.append(String.format(ResManager.loadKDString("组织“%1$s”，生产日历编码“%2$s”同步更新%3$s时发生错误：%4$s", "CalendarServiceImpl_1", APPPARAM), org.getString("name"), 
								calendar.getString("number"), updateTag, calendarJs.getString("msg")));
						continue;
					}
					
					// An existing default plan calendar gets its header refreshed; otherwise a new
					// one is built and createorg is set to the organization object.
					DynamicObject planCalendar = getPlanCalendar(orgId);
					if (planCalendar == null) {
						planCalendar = buildPlanCalendar(data, orgId);
						planCalendar.set("createorg", org);
					}
					else {
						updatePlanCalendarData(data.getLong("calendarid"), planCalendar);
					}
					// The snapshot is taken after the header update but before the dates are
					// replaced, so it holds the previous date entries.
					String oldDatas = getPlanCalendarDateEntry(planCalendar);
					
					// Replaces all date entries from the first row's workdateentry and returns the
					// written dates as text.
					String newDatas =syncWorkDateEntry(planCalendar, calendarJs);
					
					String saveMsg = savePlanCalendar(planCalendar);
					if (!StringUtils.isEmpty(saveMsg)) {
						errorMsg.append(String.format(ResManager.loadKDString("组织“%1$s”，生产日历编码“%2$s”同步更新%3$s时发生错误：%4$s", "CalendarServiceImpl_1", APPPARAM), org.getString("name"), calendar.getString("number"), updateTag, saveMsg));
					}
					else {
						// "D" is passed as the object type, which createSyncLog maps to nexttype
						// "A".
						createSyncLog((Long)planCalendar.getPkValue(), updateTag, calendar, org, "D", data.getLong("id"), planCalendar, oldDatas, newDatas, remark);
					}
				}
				else {
					errorMsg.append(String.format(ResManager.loadKDString("组织“%1$s”，生产日历编码“%2$s”不处于审核可用的状态，不进行计划日历的同步。", "CalendarServiceImpl_13", APPPARAM), 
							org.getString("name"), calendar.getString("number")));
					continue;
				}
			}
			
		}
		catch(Exception e) {
			errorMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		
		return errorMsg.toString();
	}
	
	/**
	 * The lookup runs once per organization within the given map. The parameter key must be
	 * present and true; a missing key gives false.
	 */
	private boolean isSyncPlanCalendar(Long org, Map<Long, Boolean> org2sync) {
		return org2sync.computeIfAbsent(org, k -> {
			AppParam appParam = new AppParam("064+L=UVGI9P", org);
			Map<String, Object> fmmParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
			return fmmParam.containsKey("issyncplancalendar") && (Boolean)fmmParam.get("issyncplancalendar");
		});
	}
	
	/**
	 * Same parameter set with a different key. The cached Boolean is keyed only by organization,
	 * so each sync method keeps its own map.
	 */
	private boolean isSyncProductOrg(Long org, Map<Long, Boolean> org2sync) {
		return org2sync.computeIfAbsent(org, k -> {
			AppParam appParam = new AppParam("064+L=UVGI9P", org);
			Map<String, Object> fmmParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
			return fmmParam.containsKey("issynchiscalendarset") && (Boolean)fmmParam.get("issynchiscalendarset");
		});
	}
	
	/**
	 * Null and texts of up to 240 characters pass through unchanged; longer ones keep their first
	 * 240 characters.
	 */
	private String getSimpleSql(String fullSql) {
		if (fullSql != null && fullSql.length() > 240) {
			return fullSql.substring(0, 240);
		}
		return fullSql;
	}
	
	/**
	 * The log number is the current time to the second, so two logs created in the same second get
	 * the same number.
	 */
	private DynamicObject genSyncLog(String desc, DynamicObject calendar, DynamicObject org, Long setId) {
		Date currentDate = new Date();
		
		DynamicObject syncLog = BusinessDataServiceHelper.newDynamicObject("mpdm_calendarsynclog");
		syncLog.set("number", new SimpleDateFormat("yyyyMMddHHmmss").format(currentDate));
		syncLog.set("name", desc);
		syncLog.set("status", "C");
		syncLog.set("enable", "1");
		
		syncLog.set("productcalendar", calendar);
		syncLog.set("org", org);
		syncLog.set("setid", setId);
		
		return syncLog;
	}
	
	/**
	 * An existing plan calendar (non-zero id) is saved directly. A new one goes through
	 * saveOperate, whose failure details are turned into text.
	 */
	private String savePlanCalendar(DynamicObject planCalendar) {
		Long id = planCalendar.getLong("id");
		
		try {
			if (!isNullLong(id)) {
				// 已经存在，直接保存即可；
				
				SaveServiceHelper.save(new DynamicObject[] { planCalendar });
				
				return "";
			}
			
			// The operate options turn on rights, skip warnings and interaction, and set a batch
			// size.
			OperationResult saveResult = SaveServiceHelper.saveOperate(planCalendar.getDataEntityType().getName(), new DynamicObject[] { planCalendar }, getOperateOption());
			if (saveResult.isSuccess()) {
				return "";
			}
			else {
				return getErrorMsg(saveResult);
			}
		}
		catch(Exception e) {
			return ExceptionUtils.getExceptionStackTraceMessage(e);
		}
	}
	
	/**
	 * Always a new record, so it always goes through saveOperate; returns "" on success.
	 */
	private String saveProductOrg(DynamicObject productOrg) {
		try {
			OperationResult saveResult = SaveServiceHelper.saveOperate(productOrg.getDataEntityType().getName(), 
					new DynamicObject[] { productOrg }, getOperateOption());
			if (saveResult.isSuccess()) {
				return "";
			}
			else {
				return getErrorMsg(saveResult);
			}
		}
		catch(Exception e) {
			return ExceptionUtils.getExceptionStackTraceMessage(e);
		}
	}
	
    /**
     * Builds error text through a fallback chain. It uses the validator key plus message for each
     * validation error; else all error info; else the result message if it failed; else the
     * interaction simple message; else the result's toString if it failed. A successful result
     * with no errors gives "".
     */
    public String getErrorMsg(OperationResult operationResult) {
		StringBuilder errMsg = new StringBuilder();
		List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
		for (ValidateResult validateResult : validateErrors) {
			List<OperateErrorInfo> allErrorInfo = validateResult.getAllErrorInfo();
			String validatorKey = validateResult.getValidatorKey();
			allErrorInfo.forEach((operateErrorInfo) -> {
				String message = operateErrorInfo.getMessage();
				errMsg.append(validatorKey).append(message);
			});
		}
		// Each later step only runs while nothing has been collected yet.
		if (errMsg.length() < 1 && !operationResult.getAllErrorInfo().isEmpty()) {
			errMsg.append(operationResult.getAllErrorInfo());
		}

		if ((errMsg.length() < 1) && (!operationResult.isSuccess()) && (operationResult.getMessage() != null)) {
			errMsg.append(operationResult.getMessage());
		}

		if ((errMsg.length() < 1) && (operationResult.getInteractionContext() != null)
				&& (operationResult.getInteractionContext().getSimpleMessage() != null)) {
			errMsg.append(operationResult.getInteractionContext().getSimpleMessage());
		}

		if ((errMsg.length() < 1) && (!operationResult.isSuccess())) {
			errMsg.append(operationResult.toString());
		}

		return errMsg.toString();
	}

	/**
	 * 获取单据操作的OperateOption
	 */
	private OperateOption getOperateOption() {
		// The save operation runs with rights set, warnings and interaction skipped, a batch size
		// of 50, and logging enabled.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("ignorewarn", "true");
		option.setVariableValue("ignoreinteraction", "true");
		option.setVariableValue("batchop_batchsize", "50");
		option.setVariableValue("needlog", String.valueOf(true));
		return option;
	}
	
	/**
	 * Rebuilds the plan calendar's dateentry from the first row's workdateentry and returns text
	 * listing each written date and type.
	 */
	private String syncWorkDateEntry(DynamicObject planCalendar, JSONObject calendarJs) {
		String resultData = calendarJs.getString("data");
		
		JSONArray dataArray = JSON.parseArray(resultData);
		JSONObject calendarWorkDateJs = dataArray.getJSONObject(0);
		JSONObject workDateEntryJs = calendarWorkDateJs.getJSONObject("workdateentry");
		
		DynamicObjectCollection coll = planCalendar.getDynamicObjectCollection("dateentry");
		
		StringBuilder updateMsg = new StringBuilder();
		// Cleared first, so dates that are absent from the source calendar are removed.
		coll.clear();
		
		Set<String> datesSet = workDateEntryJs.keySet();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			// A parse failure stops the loop, keeps the rows added so far, and appends the error
			// to the returned text.
			int seq = 0;
			for (String workDates : datesSet) {
				Date workDate = dateFormat.parse(workDates);
				String workType = workDateEntryJs.getString(workDates);
				updateMsg.append("workdate:").append(workDates).append(",datetype:").append(workType).append(";");
				
				DynamicObject entry = coll.addNew();
				entry.set("workdate", workDate);
				entry.set("datetype", workType);
				entry.set("seq", seq ++);
			}
		}
		catch(ParseException e) {
			log.error(e);
			updateMsg.append("date paese error:").append(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		
		// The rows are sorted with the date comparator rather than relying on the JSON key order,
		// then numbered from 1. For example, three rows get seq 1, 2 and 3, while a single row
		// keeps the seq 0 from the loop.
		if (coll.size() > 1) {
			coll.sort(new CalendarDateCollComparatorImpl());
			
			for (int i = 0; i < coll.size(); i++) {
				coll.get(i).set("seq", i+1);
			}
		}
		
		return updateMsg.toString();
	}
	
	/**
	 * Snapshot of the current date rows; workdate is written with the Date's default text, not
	 * yyyy-MM-dd.
	 */
	private String getPlanCalendarDateEntry(DynamicObject planCalendar) {
		StringBuilder oldDatas = new StringBuilder();
		
		DynamicObjectCollection coll = planCalendar.getDynamicObjectCollection("dateentry");
		for (DynamicObject entry : coll) {
			// One "workdate:...,datetype:...;" item per row.
			oldDatas.append("workdate:").append(entry.get("workdate")).append(",datetype:").append(entry.get("datetype")).append(";");
		}
		
		return oldDatas.toString();
	}
	
	/**
	 * 构造生成计划日历
	 * @param setData 日历方案行数据
	 * @param orgId 组织ID
	 * @return 计划日历
	 */
	private DynamicObject buildPlanCalendar(DynamicObject setData, Long orgId) {
		// Copies the header from the production calendar, then sets default, enabled, audited and
		// the owning organization. The number gets a suffix so it does not repeat within the
		// organization.
		Long productCalendarId = setData.getLong("calendarid");
		
		DynamicObject planCalendar = BusinessDataServiceHelper.newDynamicObject("mrp_plancalendar");
		
		updatePlanCalendarData(productCalendarId, planCalendar);
		
		// The default flag is what getPlanCalendar searches for later.
		planCalendar.set("isfault", true);
		planCalendar.set("enable", "1");
		planCalendar.set("status", "C");
		planCalendar.set("createorg", orgId);
		
		// The number copied from the production calendar is the base for the suffix.
		String oldNumber = planCalendar.getString("number");
		planCalendar.set("number", getNewNumber(oldNumber, orgId));
		
		return planCalendar;
	}
	
	/**
	 * Loads the production calendar from cache and copies its header onto the plan calendar,
	 * except for the fields in getUnIncludeFieldSet.
	 */
	private void updatePlanCalendarData(Long productCalendarId, DynamicObject planCalendar) {
		DynamicObject productCalendar = BusinessDataServiceHelper.loadSingleFromCache(productCalendarId, "mpdm_calendar");
		
		EcoCommonHelper.putHeadProperties(productCalendar, planCalendar, getUnIncludeFieldSet());
	}
	
	/**
	 * Counts the plan calendars of the organization whose number starts with the base and appends
	 * the count plus one. For example, base "PC01" with two matches gives "PC01_3".
	 */
	private String getNewNumber(String oldNumber, Long orgId) {
		QFilter qf = new QFilter("number", "like", oldNumber + "%");
		qf.and(new QFilter("createorg", "=", orgId));
		
		DynamicObjectCollection coll = QueryServiceHelper.query("mrp_plancalendar", "id", new QFilter[] { qf });
		
		return new StringBuilder(oldNumber).append("_").append(coll.size() + 1).toString();
	}
	
	/**
	 * 需要从源头复制的字段无需加入此方法中的排除集合中
	 */
	private Set<String> getUnIncludeFieldSet(){
		// Fields in this set keep the plan calendar's own values during the copy.
		Set<String> fieldSet = new HashSet<String>(16);
		fieldSet.add("id");
		fieldSet.add("masterid");
		fieldSet.add("isfault");
		fieldSet.add("createtime");
		fieldSet.add("modifytime");
		fieldSet.add("createorg");
		fieldSet.add("org");
		fieldSet.add("useorg");
		fieldSet.add("modifier");
		fieldSet.add("sourcedata");
		fieldSet.add("isindividuation");
		fieldSet.add("bitindex");
		fieldSet.add("srcindex");
		fieldSet.add("srccreateorg");
		fieldSet.add("creator");
		fieldSet.add("isrsyncplancalendar");
		fieldSet.add("srccalendarid");
		fieldSet.add("ctrlstrategy");
		return fieldSet;
	}
	
	/**
	 * Finds the organization's default, enabled and audited plan calendar, or returns null.
	 */
	private DynamicObject getPlanCalendar(Long orgId) {
		QFilter qfilter = new QFilter("createorg", "=", orgId);
		qfilter.and(new QFilter("isfault", "=", true));
		qfilter.and(new QFilter("enable", "=", "1"));
		qfilter.and(new QFilter("status", "=", "C"));
		DynamicObject idData = QueryServiceHelper.queryOne("mrp_plancalendar", "id", new QFilter[] { qfilter });
		
		if (idData != null) {
			// The new object only supplies the entity type, so that loadSingle loads the full
			// record including its date entries.
			DynamicObject planCalendar = BusinessDataServiceHelper.newDynamicObject("mrp_plancalendar");
			return BusinessDataServiceHelper.loadSingle(idData.getLong("id"), planCalendar.getDynamicObjectType());
		}
		
		return null;
	}
	
	/**
	 * Loads only the fields needed for messages, labels and the enable and status checks.
	 */
	private DynamicObject getCalendarObj(Long calendarId) {
		return BusinessDataServiceHelper.loadSingleFromCache(calendarId, "mpdm_calendar", 
				"createorg,id,number,name,enable,status");
	}
	
	/**
	 * An absent id leaves the text after the label empty.
	 */
	private String getCalendarStr(Long calendarId) {
		DynamicObject calendar = null;
		
		if (!isNullLong(calendarId)) {
			calendar = getCalendarObj(calendarId);
		}
		
		return String.format(ResManager.loadKDString("生产日历：%1$s", "CalendarServiceImpl_3", APPPARAM), calendar == null ? "" : (calendar.getString("number") + "_" + calendar.getString("name")));
	}
	
	/**
	 * Same layout as getCalendarStr: number_name after the label, empty when the id is absent.
	 */
	private String getClassSystemStr(Long classSystemId) {
		DynamicObject classSystem = null;
		
		if (!isNullLong(classSystemId)) {
			classSystem = BusinessDataServiceHelper.loadSingleFromCache(classSystemId, "mpdm_classsystem", "number,name");
		}
		
		return String.format(ResManager.loadKDString("班制：%1$s", "CalendarServiceImpl_4", APPPARAM), classSystem == null ? "" : (classSystem.getString("number") + "_" + classSystem.getString("name")));
	}

	/**
	 * 获取第一个工作日，和上一个工作日
	 */
	@Override
	public Date getFirstWorkDate(Long bizDataId, String bizObjectType, String fromModel,
			Long calendarId, Date startDate, boolean isForward) {
		// Null from the lookup means the day has no entry; that case, like an "error:" text, gives
		// null.
		String workType = getWorkDateType(bizDataId, bizObjectType, fromModel, calendarId, startDate);
		
		if (workType == null || workType != null && workType.startsWith("error:")) {
			return null;
		}
		
		// A start day of type "1" is itself the answer.
		if ("1".equals(workType)) {
			return startDate;
		}
		
		// getRecentlyWorkDate never counts the start day, so ±1 gives the next or previous work
		// day.
		return getRecentlyWorkDate(bizDataId, bizObjectType, fromModel, calendarId, startDate, isForward ? 1 : -1);
	}
}
