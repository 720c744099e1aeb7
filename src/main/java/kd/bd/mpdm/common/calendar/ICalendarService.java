/*
 * Describes the calendar lookups that take a business object id, an object type code and a model
 * code. In the shown callers both codes are "A". The calendarId argument may be null, as
 * CalendarHelper and the example pass it.
 */
package kd.bd.mpdm.common.calendar;

import java.util.Date;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

/**
 * 日历服务：按业务对象（组织、车间、工作中心）取生效的生产日历、日历数据与工作日
 */
public interface ICalendarService {

	Set<Long> getCalendarIdSet(Long bizDataId, String bizObjectType, String fromModel);

	JSONObject getCalendarData(Long bizDataId, String bizObjectType, String fromModel, Long calendarId, Date fromDate,
			Date toDate);

	/**
	 * In the example's data, "1" marks a working day and "2" a rest day.
	 */
	String getWorkDateType(Long bizDataId, String bizObjectType, String fromModel, Long calendarId, Date queryDate);

	Date getRecentlyWorkDate(Long bizDataId, String bizObjectType, String fromModel, Long calendarId, Date startDate,
			int toDays);

	/**
	 * opKey names the operation that triggers the sync, together with a calendar and a calendar
	 * set.
	 */
	String syncCalendar(Long calendarId, Long calendarSetId, String opKey);

	Date getFirstWorkDate(Long bizDataId, String bizObjectType, String fromModel, Long calendarId, Date startDate,
			boolean isForward);
}
