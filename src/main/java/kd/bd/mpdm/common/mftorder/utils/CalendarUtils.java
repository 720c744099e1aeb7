/*
 * Resolves an organization's production calendar and finds the nearest working day on or after a
 * given date. An organization is linked to a calendar through enabled default-org rows with status
 * "C", and the calendar id found is cached per thread. For each calendar id and year, a map from
 * midnight date string to day type is loaded from the "mmc-mpdm-common" distributed cache or from
 * the calendar's date entries, then kept in a thread-local map; getRecentleWorkDate(Map, Date)
 * walks that map forward until it finds a day of type "1". Other lookups pass the work to
 * CalendarHelper and cache results in a map the caller supplies. Thread-local maps live as long as
 * the thread, so callers clear them with removeCalendarThreadLocal.
 */
package kd.bd.mpdm.common.mftorder.utils;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 日历工具类
 */
public class CalendarUtils {
    private static final Log logger = LogFactory.getLog(CalendarUtils.class);

    public static final String KEY_MFTDEFAULT = "fmm_defaultorg";
    public static final String KEY_CREATEORG = "createorg";
    public static final String KEY_ENABLE = "enable";
    public static final String KEY_STATUS  = "status";

    /**
     * Field on the default-org entity that references the calendar; it is read back as a
     * DynamicObject whose primary key is the calendar id.
     */
    private static final String KEY_CALENDARID = "calendar";


    /**
     * 日历单据标识
     */
    public static final String KEY_CALENDAR = "mpdm_calendar";
    public static final String KEY_DEFAULTORG = "fmm_defaultorg";

    private CalendarUtils() {}


    /**
     * True when at least one enabled default-org row with status "C" has dept as its create org; a
     * null dept gives false. The row's calendar field is not checked, and the query bypasses the
     * cache.
     */
    public static boolean isExistsCalendar(DynamicObject dept) {
        if(dept == null) {
            return false;
        }
        QFilter[] qfilters = new QFilter[3];
        qfilters[0] = new QFilter(KEY_CREATEORG, "=", dept.getPkValue());
        qfilters[1] = new QFilter(KEY_ENABLE, "=", "1");
        qfilters[2] = new QFilter(KEY_STATUS, "=", "C");

        DynamicObjectCollection colByOrg = QueryServiceHelper.query("fmm_defaultorg", "calendar", qfilters);
        return !colByOrg.isEmpty();
    }

    /**
     * Per-thread map from organization primary key (as a string) to calendar id, filled by
     * getCalendarId(DynamicObject).
     */
    private static final ThreadLocal<Map<String,String>> queryThreadLocal = new ThreadLocal<>();

    /**
     * Per-thread map keyed "calendarId_year", for example "100_2024", whose values are the
     * date-to-day-type maps.
     */
    private static final ThreadLocal<Map<String,Map<String,String>>> calendarInfoThreadLocal = new ThreadLocal<>();

    /**
     * 移除当前线程中缓存的组织日历与日历工作日信息
     */
    public static void removeCalendarThreadLocal() {
        queryThreadLocal.remove();
        calendarInfoThreadLocal.remove();
    }

    /**
     * Number of days past 31 December that are loaded, so a search that starts late in the year
     * can roll into early January of the next year.
     */
    public static final int MAX_WORKDATE_ADD = 10;

    private static final ThreadLocal<Map<String,Map<String,Object>>> calendarDateThreadLocal = new ThreadLocal<>();

    public static Date getRecentleWorkDate(String id,Date date) {
        Map<String,Map<String,String>> calendarInfoMap = calendarInfoThreadLocal.get();
        if(calendarInfoMap == null) {
            calendarInfoMap = new HashMap<>();
            calendarInfoThreadLocal.set(calendarInfoMap);
        }

        int years = DateUtils.getYear(date);

        String keys = id + "_" + years;

        Map<String,String> map = calendarInfoMap.get(keys);
        if(map == null) {
            // The stored map can be empty when the calendar has no entries or treats every weekday
            // alike; in that case later lookups return the date unchanged.
            map = queryCacheWorkDate(id, date);
            calendarInfoMap.put(keys,map);
        }

        return getRecentleWorkDate(map,date);
    }

    /**
     * An empty calendar id for the organization means the input date is returned as it is.
     */
    public static Date getRecentleWorkDate(DynamicObject org,Date date,String oprNo) {
        String calendarId = getCalendarId(org);
        if(calendarId != null && !"".equals(calendarId)){
            return getRecentleWorkDate(calendarId,date);
        }else {
            return date;
        }
    }

    private static final int DATE_ADD_ONE = 1;

    /**
     * Keys are "yyyy-MM-dd 00:00:00" strings and values are day types, where "1" marks a working
     * day. A null or empty map returns date. A date that is not in the map returns null, for
     * example a date past the loaded range. Any other type recurses one day later. Example: Sat
     * "2", Sun "2", Mon "1"; starting on Saturday returns Monday, with the input time of day kept.
     */
    public static Date getRecentleWorkDate(Map map, Date date) {
       if(map == null || map.isEmpty()) {
            return date;
        }

        // The literal time in the pattern makes every time of day map to the same midnight key.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
        if(map.get(sdf.format(date)) == null) {
            return null;
        }else if("1".equals(map.get(sdf.format(date)))){
            return date;
        }else {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            c.add(Calendar.DATE,DATE_ADD_ONE);
            return getRecentleWorkDate(map,c.getTime());
        }
    }

    /**
     * A fresh map is passed, so nothing is cached between calls.
     */
    public static Date getRecentleWorkDate(DynamicObject org,Date date) {
    	return getRecentleWorkDateNew(org, date, new HashMap<String, Date>());
    }
    
    /**
     * 通过组织的产品日历查询最近的工作日
     * @param org
     * @param date 从传入日期 开始查询 工作日
     * @param calendarInfoMap 缓存，key为orgid和日期组成
     * @return 返回最近的工作日，查询出错时返回传入日期
     */
    public static Date getRecentleWorkDateNew(DynamicObject org,Date date, Map<String,Date> calendarInfoMap) {
        // Starting from the input date means null arguments or a helper failure give back the
        // original date.
        Date recentleWorkDate = date;
        if(null == org || null == date || null == calendarInfoMap){
            return recentleWorkDate;
        }

        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = sf.format(date);

        Long orgId = org.getLong("id");
        // Example key "orgid:100-date:2024-05-01"; the time of day is dropped, so two dates on the
        // same day share one cached result.
        String key = "orgid:" + orgId + "-date:" + dateStr;
        Date dateInMap = calendarInfoMap.get(key);
        if(null != dateInMap){
            return dateInMap;
        }

        try{
            logger.info(CalendarUtils.class.getName()+".getRecentleWorkDate orgId:" + orgId + ";date:" + date);
            recentleWorkDate = CalendarHelper.getProductFirstWorkDateByOrgId(orgId, date, true);
            logger.info(CalendarUtils.class.getName()+".getRecentleWorkDate recentleWorkDate:" + recentleWorkDate);
        }catch(Exception e){
            logger.info(CalendarUtils.class.getName()+".getRecentleWorkDate error:" + e.getMessage());
        }

        // Whatever value the try block left is cached, including the input date after a failure,
        // so that fallback is reused for the same organization and day.
        calendarInfoMap.put(key, recentleWorkDate);

        return recentleWorkDate;
    }

    /**
     * Unlike getRecentleWorkDateNew, this returns null when the helper throws, and it caches
     * nothing.
     */
    public static Date getToWorkDateToDate(int toDays,Date startDate, Long orgId){
        Date result = null;
        try{
            logger.info(CalendarUtils.class.getName()+".getToWorkDateToDate orgId:" + orgId + ";startDate:" + startDate + ";toDays:" + toDays);
            result = CalendarHelper.getProductRecentlyWorkDateByOrgId(orgId, startDate, toDays);
            logger.info(CalendarUtils.class.getName()+".getToWorkDateToDate result:" + result);
        }catch(Exception e){
            logger.info(CalendarUtils.class.getName()+".getToWorkDateToDate error:" + e.getMessage());
        }
        return result;
    }

    /**
     * 精确到天判断两个日期是不是同一天
     */
    public static boolean compateDateAccurateDay(Date date, Date compareDate){
        boolean result = false;
        if(null != date && null != compareDate){
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
            if(sf.format(date).equals(sf.format(compareDate))){
                result = true;
            }
        }else{
            return result;
        }
        return result;
    }

    /**
     * Uses the lookup without per-thread caching; an empty or "0" calendar id returns the input
     * date.
     */
    public static Date getRecentleWorkDate(Object orgId, Date date) {
        String calendarId = getCalendarId(orgId);
        if(!calendarId.isEmpty() && !"0".equals(calendarId)){
            return getRecentleWorkDate(calendarId,date);
        }else {
            //取不到日历时返回原日期
            return date;
        }
    }

    /**
     * Loads the first matching default-org row through the business-data cache and returns its
     * calendar's primary key as a string, or "" when there is no row or no calendar.
     */
    public static  String getCalendarId(Object orgId) {
        if(orgId == null) {
            return "";
        }
        QFilter[] qfilters = new QFilter[3];
        qfilters[0] = new QFilter(KEY_CREATEORG, "=", orgId);
        qfilters[1] = new QFilter(KEY_ENABLE, "=", "1");
        qfilters[2] = new QFilter(KEY_STATUS, "=", "C");
        DynamicObject calendarInfo = BusinessDataServiceHelper.loadSingleFromCache(KEY_MFTDEFAULT,
                KEY_CALENDARID, qfilters);
        if(calendarInfo != null && calendarInfo.getDynamicObject(KEY_CALENDARID) != null ) {
            return calendarInfo.getDynamicObject(KEY_CALENDARID).getPkValue().toString();
        }

        return "";
    }

    /**
     * 根据组织获取对应的日历id
     * @param dept 当前业务单据所对应的组织
     * @return 日历id
     */
	public static  String getCalendarId(DynamicObject dept) {
        if(dept == null) {
            return "";
        }
        Map<String, String> map = queryThreadLocal.get();
        if(map == null){
            map = new HashMap<>();
            queryThreadLocal.set(map);
        }
        // A cached id is reused only if it is non-empty and not "0"; organizations without a
        // calendar are not remembered and are queried again on each call.
        String calendarId = map.get(dept.getPkValue().toString());
        if(null != calendarId && !"".equals(calendarId) && !"0".equals(calendarId)) {
            return calendarId;
        }
        QFilter[] qfilters = new QFilter[3];
        qfilters[0] = new QFilter(KEY_CREATEORG, "=", dept.getPkValue());
        qfilters[1] = new QFilter(KEY_ENABLE, "=", "1");
        qfilters[2] = new QFilter(KEY_STATUS, "=", "C");
        DynamicObject calendarInfo = BusinessDataServiceHelper.loadSingleFromCache(KEY_MFTDEFAULT,
            KEY_CALENDARID, qfilters);
        if(calendarInfo != null && calendarInfo.getDynamicObject(KEY_CALENDARID) != null ) {
            map.put(dept.getPkValue().toString(), calendarInfo.getDynamicObject(KEY_CALENDARID).getPkValue().toString());
            return calendarInfo.getDynamicObject(KEY_CALENDARID).getPkValue().toString();
        }

        return "";

	}
	
	  /**
     * 获取日历
     * @param orgIds 组织id
     * @return <组织id, 日历对象>
     */
    public static  Map<Object, DynamicObject> getCalendarByOrgIds(Set<Object> orgIds) {
    	// One "in" query loads every matching default-org row; a null or empty set returns an
    	// empty map without querying.
    	Map<Object, DynamicObject> result = new HashMap<>();
    	if(CollectionUtils.isEmpty(orgIds)) {
    		return result;
    	}
    	
    	
    	QFilter[] qfilters = new QFilter[3];
        qfilters[0] = new QFilter(KEY_CREATEORG, "in", orgIds);
        qfilters[1] = new QFilter(KEY_ENABLE, "=", "1");
        qfilters[2] = new QFilter(KEY_STATUS, "=", "C");
        
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(KEY_MFTDEFAULT,
                KEY_CREATEORG + "," + KEY_CALENDARID, qfilters);
        
        objectDynamicObjectMap.forEach((k,v) -> {
        	// Rows come back keyed by their own primary key and are re-keyed by create org; if two
        	// rows share an organization, the one visited later overwrites the other.
        	DynamicObject object = result.put(v.getDynamicObject("createorg").getPkValue(), v);
        });
    	
    	return result;
    }




    /**
     * Returns null for a null date. The distributed cache key "id_year" is shared beyond the
     * current thread. On a miss, the map is loaded from the database and stored as JSON for 600
     * seconds.
     */
    private static Map<String, String> queryCacheWorkDate(String id, Date queryDate) {
        if(queryDate == null) {
            return null;
        }

        int years = DateUtils.getYear(queryDate);

        DistributeSessionlessCache cache =  CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("mmc-mpdm-common");


        String keys = id + "_" + years;

        String cacheStr =  (String) cache.get(keys);
        Map<String, String > maps = null;
        if (StringUtils.isEmpty(cacheStr)) {
            maps = queryWorkDateFromDB(id,years);
            if (maps != null && !maps.isEmpty()) {
                cacheStr = JSON.toJSONString(maps);
            }else {
                // The "[]" marker caches an empty result too, so a calendar with no usable dates
                // is not queried again until the entry expires.
                cacheStr = "[]";
            }
            // 缓存10分钟
            cache.put(keys,cacheStr,600);
        }else {
            if("[]".equals(cacheStr)) {
                return Collections.emptyMap();
            }
            maps =  JSON.parseObject(cacheStr, Map.class);
        }
        return maps;
    }




    /**
     * Loads the date entries from 1 January of years through the year's last date plus
     * MAX_WORKDATE_ADD, ordered by workdate, into a map keyed by the same midnight pattern the
     * lookup uses.
     */
    private static Map<String, String> queryWorkDateFromDB(String id,int years) {
        Date minDate = DateUtils.getYearFirstDate(years);
        Date maxDate = DateUtils.getYearLastDate(years);
        maxDate = DateUtils.addDay(maxDate,MAX_WORKDATE_ADD);

        String selectFileds = "dateentry.workdate workdate ,dateentry.datetype datetype,issunrest,ismonrest,istuerest,iswedrest,isthurest,isfrirest,issatrest";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd 00:00:00");

        Map<String,String> dateCalendarMap = new HashMap<String,String>(396);

        QFilter qFilter1 = new QFilter("id","=",Long.valueOf(id));
        QFilter qFilter2 = new QFilter("dateentry.workdate", ">=", minDate);
        QFilter qFilter3 = new QFilter("dateentry.workdate","<=",maxDate);
        QFilter qFilter = qFilter1.and(qFilter2).and(qFilter3);

        try(DataSet ds =  QueryServiceHelper.queryDataSet("mmc-CalendarUtils-queryDates", KEY_CALENDAR,selectFileds, new QFilter[]{qFilter},"dateentry.workdate")){
            boolean isfirest = true;
            while(ds.hasNext()) {
                Row arow = ds.next();
                // The weekday rest flags are checked on the first row only; if that row sets none
                // or all of them, an empty map is returned, which makes callers keep their input
                // date.
                if(isfirest){
                    isfirest = false;
                    if(isAllWorkDay(arow)){
                        return Collections.emptyMap();
                    }
                }
                dateCalendarMap.put(sdf.format(arow.getDate("workdate")), arow.getString("datetype"));
            }
        }
        return dateCalendarMap;
    }

    /**
     * True when none of the seven weekday rest flags is set or when all seven are set. Example:
     * only Saturday and Sunday set gives false, so the date map is built.
     */
    private static boolean isAllWorkDay(Row arow) {
        if(!(arow.getBoolean("issunrest") ||
                arow.getBoolean("ismonrest")||
                arow.getBoolean("istuerest")||
                arow.getBoolean("iswedrest")||
                arow.getBoolean("isthurest")||
                arow.getBoolean("isfrirest")||
                arow.getBoolean("issatrest"))){
            return true;
        }
        if(arow.getBoolean("issunrest") &&
                arow.getBoolean("ismonrest") &&
                arow.getBoolean("istuerest") &&
                arow.getBoolean("iswedrest") &&
                arow.getBoolean("isthurest") &&
                arow.getBoolean("isfrirest") &&
                arow.getBoolean("issatrest")) {
            return true;
        }
        return false;

    }



}
