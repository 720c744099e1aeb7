/*
 * Static builders that create test records and save them through SaveServiceHelper: orgs, a
 * production calendar, an org-level calendar scheme and a default production-org record. Day lists
 * are passed as strings of the form date=type. The first ten characters are parsed as the date,
 * and the rest after the '=' is the day type. Each builder returns the saved object, so callers
 * can attach it to later records.
 */
package kd.bd.mpdm.common.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试数据：组织、生产日历、日历方案、生产组织属性（通过平台接口保存）
 */
public final class CalendarSeed {

	private CalendarSeed() {
	}

	/** "yyyy-MM-dd" 或 "yyyy-MM-dd HH:mm" */
	public static Date d(String s) {
		try {
			// Inputs longer than 10 characters are parsed with hour and minute: "2024-03-03 15:00"
			// keeps its time, while "2024-03-03" is midnight. A parse failure becomes an
			// IllegalArgumentException that carries the input.
			return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			throw new IllegalArgumentException(s, e);
		}
	}

	public static DynamicObject save(DynamicObject obj) {
		// Returns the same object it saved, so builders can end with return save(...).
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return obj;
	}

	public static DynamicObject obj(String entity, long id) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		obj.set("id", id);
		return obj;
	}

	public static DynamicObject org(long id, String number, String name) {
		DynamicObject org = obj("bos_org", id);
		org.set("number", number);
		org.set("name", name);
		return save(org);
	}

	/** 日历 CAL01/Std，2024 年，周六周日休息；days 形如 "2024-03-01=1" */
	public static DynamicObject calendar(long id, String... days) {
		DynamicObject cal = obj("mpdm_calendar", id);
		cal.set("number", "CAL01");
		cal.set("name", "Std");
		cal.set("startdate", d("2024-01-01"));
		cal.set("enddate", d("2024-12-31"));
		for (String f : new String[] { "issunrest", "ismonrest", "istuerest", "iswedrest", "isthurest", "isfrirest", "issatrest" }) {
			// Only the Sunday and Saturday flags end up true.
			cal.set(f, "issunrest".equals(f) || "issatrest".equals(f));
		}
		cal.set("enable", "1");
		cal.set("status", "C");
		for (String day : days) {
			DynamicObject row = cal.getDynamicObjectCollection("dateentry").addNew();
			// "2024-03-01=1" becomes workdate 2024-03-01 with datetype "1". substring(11) skips
			// the '=' at index 10.
			row.set("workdate", d(day.substring(0, 10)));
			row.set("datetype", day.substring(11));
		}
		return save(cal);
	}

	/** 组织级日历方案（默认模型生效）；marks 为方案行的标识日期，形如 "2024-03-02=1" */
	public static DynamicObject calendarSet(long id, DynamicObject org, long entryId, DynamicObject calendar, String... marks) {
		DynamicObject set = obj("mpdm_calendarset", id);
		// The object type is fixed to "A". The single entry is effective for production but not
		// for planning; callers can flip iseffectplan on the returned object and save it again.
		set.set("objecttype", "A");
		set.set("org", org);
		DynamicObject entry = set.getDynamicObjectCollection("entryentity").addNew();
		entry.set("id", entryId);
		entry.set("calendar", calendar);
		entry.set("iseffectproduct", true);
		entry.set("iseffectplan", false);
		for (String mark : marks) {
			DynamicObject row = entry.getDynamicObjectCollection("dateentry").addNew();
			row.set("workdate", d(mark.substring(0, 10)));
			row.set("datetype", mark.substring(11));
		}
		return save(set);
	}

	/** 生产组织属性（组织默认生产日历） */
	public static DynamicObject defaultOrg(DynamicObject org, DynamicObject calendar) {
		// No id is set here, unlike records built through obj().
		DynamicObject def = BusinessDataServiceHelper.newDynamicObject("fmm_defaultorg");
		def.set("createorg", org);
		def.set("calendar", calendar);
		def.set("enable", "1");
		def.set("status", "C");
		return save(def);
	}
}
