/*
 * Builds one work-order change-log record for a single entry of a work-order change bill and
 * returns it unsaved. The public method validates the entry, finds the source work-order id
 * (looking it up by bill number if needed) and works out the source entry sequence. It then fills
 * the log header and one log row whose columns hold formatted values. For change type A only new
 * values are written; for other types the matching source work-order entry is loaded and each
 * mapped field becomes "old -> new", with an arrow when a number rises or falls. Per-call settings
 * live in static fields that the private helpers read, so the public method is synchronized and
 * the helpers are only meaningful inside it.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bd.mpdm.common.mftorder.consts.ManuBillConsts;
import kd.bd.mpdm.common.mftorder.consts.XMftOrderChangeLogConsts;
import kd.bd.mpdm.common.mftorder.entity.ChangeObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>
 * desc: 工单变更单保存时，工单变更日志实体记录
 * </p>
 **/
public class XMftOrderChangeLogUtils {

	// 匹配精度
	private static int precision = 2;
	// 处理规则:4:四舍五入,0:向上舍入,1:向下舍入
	private static int deal = 4;
	// 检测原值标记
	private static boolean isCheckOldValue = false;
	//变更类型:A-新增,B-修改
	private static String entrychangetype;
	/**
	 * Source entry sequence written to both the log header and its row: the change entry's
	 * srcbillentryseq, 0 when blank, or for type A the next appended position.
	 */
	private static int srcbillseq;

	/**
	 * 填充工单变更记录表
	 *
	 * @param xmtforderChangeBill 工单变更单
	 * @param xmtfOrderChangeEntry 变更单分录对象
	 * @param addSeqMap 新工单序号
	 * @param bookDate 记入时账
	 */
	public static synchronized DynamicObject makeUpXMftorderChangeLog(String changeStatus,DynamicObject xmtforderChangeBill,
														 DynamicObject xmtfOrderChangeEntry, Map<String, Integer> addSeqMap, Date bookDate) {
		// The log object is created first so that it can be returned even when no source order is
		// found.
		DynamicObject xmftOrderlog = BusinessDataServiceHelper.newDynamicObject("pom_xmftorderlog");
		entrychangetype = xmtfOrderChangeEntry.getString("changetype");
		String seq = xmtfOrderChangeEntry.getString("seq");
		// Both checks run before any lookup, so an entry without a change type or a call without a
		// status fails with a business error and loads nothing.
		if(StringUtils.isEmpty(entrychangetype)){

			throw new KDBizException(String.format(ResManager.loadKDString("工单变更单第%s条分录“变更类型”为空。", "XMftOrderChangeLogUtils_0", "bd-mpdm-common", new Object[0]),seq));
		}
		if(StringUtils.isEmpty(changeStatus)){
			throw new KDBizException(ResManager.loadKDString("变更状态未设置。", "XMftOrderChangeLogUtils_1", "bd-mpdm-common", new Object[0]));
		}
		// Only type B compares against source values; A and any other nonempty type record new
		// values only.
		if (StringUtils.equals("B",entrychangetype)) {
			isCheckOldValue = true;
		} else {
			isCheckOldValue = false;
		}
		final DynamicObject materialUnitid = xmtfOrderChangeEntry.getDynamicObject("unit");
		// Precision and rounding are replaced only when the entry's unit carries a precision;
		// otherwise they keep the values left by the previous call.
		if (null != materialUnitid && materialUnitid.get("precision") != null) {
			precision = materialUnitid.getInt("precision");
			String precisionaccount = materialUnitid.getString("precisionaccount");
			// The results are the int rounding modes passed to BigDecimal.setScale later: "2"
			// gives 1 (round down), "3" gives 0 (round up), anything else gives 4 (half up).
			switch (precisionaccount) {
				case "2":
					deal = 1;
					break;
				case "3":
					deal = 0;
					break;
				default:
					deal = 4;
					break;
			}
		}
		String srcBillID = xmtfOrderChangeEntry.getString("srcbillid");
		String srcBillNo = xmtfOrderChangeEntry.getString("srcbillno");
		// 触发场景节点未填充获取单据id
		if (StringUtils.isEmpty(srcBillID)) {
			if (StringUtils.isNotEmpty(srcBillNo)) {
				QFilter filter = new QFilter("billno", "=", srcBillNo);
				List<QFilter> filters = new ArrayList<QFilter>();
				filters.add(filter);
				QFilter[] filterArray = new QFilter[filters.size()];
				final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("pom_mftorder", "id",
						filters.toArray(filterArray));
				if (dynamicObject != null) {
					srcBillID = dynamicObject.getPkValue().toString();
				}
				// Writing the id back lets dealXMftOrderChangeLog and makeUpChangeList read it
				// from the entry. It is written even when the lookup found nothing.
				xmtfOrderChangeEntry.set("srcbillid", srcBillID);
			}
			if (StringUtils.isEmpty(srcBillID)) {
				// With no source id the caller gets an unfilled log object, not an error.
				return xmftOrderlog;
			}
		}
		// The value read here is later replaced for type A rows.
		srcbillseq = StringUtils.isBlank(xmtfOrderChangeEntry.get("srcbillentryseq"))?0:xmtfOrderChangeEntry.getInt("srcbillentryseq");
		// New rows take positions after the source order's existing entries, counted per source
		// order in addSeqMap, which the caller shares across entries. For example, an order with 3
		// entries gives its first added row 4 and its second 5.
		if (StringUtils.equals("A",entrychangetype)) {
			DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(srcBillID), "pom_mftorder");
			DynamicObjectCollection srcBillEntry = srcBill.getDynamicObjectCollection("treeentryentity");
			if (srcBillEntry.isEmpty()) {
				throw new KDBizException(
						ResManager.loadKDString("生产工单分录为空。", "XMftOrderChangeLogUtils_2", "bd-mpdm-common", new Object[0]));

			}
			// 按新增顺序自增源单分录序号
			if (addSeqMap.get(srcBillID)!=null) {
				addSeqMap.put(srcBillID, addSeqMap.get(srcBillID) + 1);
			}else {
				addSeqMap.put(srcBillID, srcBillEntry.size() + 1);
			}
			srcbillseq=addSeqMap.get(srcBillID);
		}
		// The header step must run first because both steps read srcbillseq and entrychangetype as
		// set above.
		dealXMftOrderChangeLog(changeStatus,xmftOrderlog, xmtforderChangeBill, xmtfOrderChangeEntry,bookDate);
		dealXMftOrderChangeLogEntry(xmftOrderlog, xmtfOrderChangeEntry);

		return xmftOrderlog;
	}

	private static void dealXMftOrderChangeLog(String changeStatus,DynamicObject xmftOrderlog, DynamicObject xmtforderChangeBill,
			DynamicObject xmtfOrderChangeEntry, Date bookDate) {
		xmftOrderlog.set("changestatus", changeStatus);
		xmftOrderlog.set("changetype", entrychangetype);
		xmftOrderlog.set("xbillid", xmtforderChangeBill.getPkValue());
		xmftOrderlog.set("xbillno", xmtforderChangeBill.get("billno"));
		xmftOrderlog.set("biztime", xmtforderChangeBill.get("billdate"));
		xmftOrderlog.set("beginbookdate", bookDate);
		xmftOrderlog.set("xreason", xmtforderChangeBill.get("reason"));
		xmftOrderlog.set("org", xmtforderChangeBill.get("org"));
		xmftOrderlog.set("srcbillid", xmtfOrderChangeEntry.get("srcbillid"));
		xmftOrderlog.set("srcbillno", xmtfOrderChangeEntry.get("srcbillno"));
		// A blank source entry id is stored as 0 so the log field is never left blank.
		xmftOrderlog.set("srcbillentryid", StringUtils.isBlank(xmtfOrderChangeEntry.get("srcbillentryid"))?0:xmtfOrderChangeEntry.get("srcbillentryid"));
		xmftOrderlog.set("srcbillentryseq",srcbillseq);
		xmftOrderlog.set("xbillentryid", xmtfOrderChangeEntry.getPkValue());
		xmftOrderlog.set("xbillentryseq", xmtfOrderChangeEntry.get("seq"));
		xmftOrderlog.set("creator", xmtforderChangeBill.get("creator"));
	}

	/**
	 * Adds exactly one row to the log's entryentity per call and copies the source number and
	 * sequence into it.
	 */
	private static void dealXMftOrderChangeLogEntry(DynamicObject xmftOrderlog, DynamicObject xmtfOrderChangeEntry) {
		final DynamicObjectCollection entryentity = xmftOrderlog.getDynamicObjectCollection("entryentity");
		final DynamicObject addNew = entryentity.addNew();
		addNew.set("producttype", xmtfOrderChangeEntry.getString("producttype"));
		DynamicObject materialProdInfo = xmtfOrderChangeEntry.getDynamicObject("material");
		addNew.set("material", materialProdInfo);
		addNew.set("srcbillnoentry", xmtfOrderChangeEntry.get("srcbillno"));
		addNew.set("srcbillseqentry", srcbillseq);
		xMftOrderChangeLogEntryMod(addNew, xmtfOrderChangeEntry);
	}

	/**
	 * Each mapping entry pairs a log column (key) with a change-bill column (value). A log column
	 * is filled from the first change object whose name equals that value; columns with no match
	 * stay unset.
	 */
	private static void xMftOrderChangeLogEntryMod(DynamicObject addNew, DynamicObject xmtfOrderChangeEntry) {
		// 首先获取xmftOrderChangeLogEntry表中的变化方法
		final List<ChangeObject> changeList = makeUpChangeList(xmtfOrderChangeEntry);

		// 然后将变化信息填充到日志中
		final Map<String, String> xmftLogAndOrderCorrespodingMap = XMftOrderChangeLogConsts.getXMFTLogMap();
		for (Entry<String, String> m : xmftLogAndOrderCorrespodingMap.entrySet()) {
			String xMftOrderChangeLogColName = m.getKey();// destination 日志中的列名称
			String xmtforderChangeBillColName = m.getValue();// 变更单分录中的列名称
			for (ChangeObject changeObject : changeList) {
				String colName = String.valueOf(changeObject.getColName());
				if (StringUtils.equals(xmtforderChangeBillColName, colName)) {
					addNew.set(xMftOrderChangeLogColName, changeObject.getCombinValue());
					break;
				}
			}
		}
	}

	private static List<kd.bd.mpdm.common.mftorder.entity.ChangeObject> makeUpChangeList(
			DynamicObject xmtfOrderChangeEntry) {
		final Map<String, String> xmftLogAndOrderCorrespodingMap = XMftOrderChangeLogConsts.getXMFTLogMap();
		List<ChangeObject> changelist = new ArrayList<>(xmftLogAndOrderCorrespodingMap.size());
		// For type A there is no source row to compare with, so each value is read from the change
		// entry under the mapping key and passed with a null old value.
		if (StringUtils.equals("A",entrychangetype)) {
			for (Entry<String, String> m : xmftLogAndOrderCorrespodingMap.entrySet()) {
				ChangeObject changeObject = new ChangeObject();
				String xmtforderChangeLogColName = m.getKey();
				String xmtforderChangeBillColName = m.getValue();
				changeObject.setColName(xmtforderChangeLogColName);
				changeObject.setCombinValue(dealCombineValue(null,
						getValue(xmtforderChangeBillColName, xmtfOrderChangeEntry.get(xmtforderChangeLogColName))));
				changelist.add(changeObject);
			}
		} else {
			// Builds the field list for a partial load of the source order, prefixing each
			// nonempty entry field with the entry collection name. The collection itself, material
			// and materielmasterid are also added so rows keep their ids and material for the
			// check in makeUpChangeObject.
			List<String> srcBillFieldsList = Arrays.asList(ManuBillConsts.getEntryFields());
			List<String> srcBillFieldsListNew = new ArrayList<>(srcBillFieldsList.size());
			String srcBillFields = "";
			for (Iterator<String> iterator = srcBillFieldsList.iterator(); iterator.hasNext();) {
				String string = iterator.next();
				if (StringUtils.isNotEmpty(string)) {
					srcBillFieldsListNew.add("treeentryentity" + "." + string);
				}
			}
			// If no entry fields are configured, the field string stays empty and is passed as is
			// to loadSingle.
			if (srcBillFieldsListNew.size() > 0) {
				srcBillFieldsListNew.add("treeentryentity");
				srcBillFieldsListNew.add("treeentryentity" + ".material");
				srcBillFieldsListNew.add("treeentryentity" + ".materielmasterid");
				srcBillFields = StringUtils.join(srcBillFieldsListNew.toArray(), ",");
			}

			String srcBillPK = xmtfOrderChangeEntry.getString("srcbillid");
			String srcBillEntryPK = xmtfOrderChangeEntry.get("srcbillentryid") == null ? null
					: xmtfOrderChangeEntry.getString("srcbillentryid");
			DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(srcBillPK), "pom_mftorder",
					srcBillFields);
			DynamicObjectCollection srcEntry = srcBill.getDynamicObjectCollection("treeentryentity");
			// Without a source entry id, the 1-based srcbillentryseq picks the row. For example,
			// seq "2" against 3 rows takes index 1, and a seq beyond the row count leaves the id
			// empty.
			if (StringUtils.isEmpty(srcBillEntryPK)) {
				String seq = xmtfOrderChangeEntry.getString("srcbillentryseq");
				if (StringUtils.isNotBlank(seq) && srcEntry.size() >= Integer.parseInt(seq)) {
					DynamicObject entry = srcEntry.get(Integer.parseInt(seq) - 1);
					srcBillEntryPK = entry.getPkValue().toString();
				}
			}
			// 循环生产工单分录，比对匹配分录变更前后的数据
			for (int i = 0; i < srcEntry.size(); i++) {
				// Only the row whose primary key equals the resolved entry id is compared. If no
				// row matches, the change list stays empty and the log row gets no change columns.
				DynamicObject srcBillEntryRow = srcEntry.get(i);
				if (!(srcBillEntryRow == null
						|| !StringUtils.equals(srcBillEntryRow.getPkValue().toString(), srcBillEntryPK))) {

					makeUpChangeObject(srcBillEntryRow, xmtfOrderChangeEntry, changelist);
				}
			}
		}
		return changelist;
	}

	/**
	 * 比对材料变更分录，获取日志分录中的列变更信息。
	 * 
	 * @param srcBillEntryRow 生产工单分录行
	 * @param xmtfOrderChangeEntry 变更单分录行
	 * @param changelist 比对的变更信息
	 */
	private static void makeUpChangeObject(final DynamicObject srcBillEntryRow,
			final DynamicObject xmtfOrderChangeEntry, List<ChangeObject> changelist) {
		// 判断生产工单分录上物料和变更单分录上的物料是否一致，若不一致则抛异常
		final DynamicObject materialOld = srcBillEntryRow.getDynamicObject("material");
		final DynamicObject materialNew = xmtfOrderChangeEntry.getDynamicObject("material");
		// A modification must keep the same material: a missing material on either side or
		// different material keys stops the save with a business error.
		if (materialOld == null || materialNew == null || !materialOld.getPkValue().equals(materialNew.getPkValue())) {
			throw new KDBizException(ResManager.loadKDString("变更单修改时生产工单与生产工单变更单物料不一致。",
					"XMftOrderChangeLogUtils_3", "bd-mpdm-common", new Object[0]));
		}
		String[] xFields = XMftOrderChangeLogConsts.getEntryFields();
		// 构建比对反推对象。
		final Map<String, String> xmftLogAndOrderCorrespodingMap = XMftOrderChangeLogConsts.getXMFTLogMap();
		// For each mapping, scans the configured entry fields for one named like the mapping's
		// change-bill column. The first hit produces one change object named by the mapping key.
		for (Entry<String, String> m : xmftLogAndOrderCorrespodingMap.entrySet()) {
			final String mtforderChangeBillColName = m.getValue();
			for (int i = 0; i < xFields.length; i++) {
				String propertyName = xFields[i];
				Object srcFieldObject = srcBillEntryRow.get(propertyName);
				Object xFieldObject = xmtfOrderChangeEntry.get(propertyName);
				// Nulls become empty strings, so dealCombineValue never sees null here and an
				// empty side is shown as the localized "none" text.
				if (srcFieldObject == null) {
					srcFieldObject = "";
				}
				if (xFieldObject == null) {
					xFieldObject = "";
				}
				if (StringUtils.equals(propertyName, mtforderChangeBillColName)) {
					String xmtforderChangeBillColName = m.getKey();
					ChangeObject changeObjectTemp = new ChangeObject();
					changeObjectTemp.setColName(xmtforderChangeBillColName);
					// 判断该属性是否被修改，未被修改则设置原值，原值和新值的组合,需要正确展示原值和现值的信息。
					String combinValue = dealCombineValue(getValue(propertyName, srcFieldObject),
							getValue(propertyName, xFieldObject));
					changeObjectTemp.setCombinValue(combinValue);
					changelist.add(changeObjectTemp);
					break;
				}
			}
		}

	}

	/**
	 * Returns the localized "none" text when the new value is null, even if an old value exists.
	 * The new value's type decides how both sides are formatted, and the old value is formatted
	 * only when old values are being compared.
	 */
	private static String dealCombineValue(final Object srcBillEntryRow, final Object xmtfOrderChangeEntry) {
		String oldValueStr;
		String newValueStr;
		String combineValue = ResManager.loadKDString("无", "XMftOrderChangeLogUtils_4", "bd-mpdm-common", new Object[0]);
		if (srcBillEntryRow == null && xmtfOrderChangeEntry == null) {
			return combineValue;
		} else if (xmtfOrderChangeEntry != null) {
			oldValueStr = "";
			newValueStr = "";
			//改变值标识：1个向上的箭头↑和一个向下的箭头↓
			String changeFlag = "";
			// 按值类型格式化新旧值，数值按单位精度处理
			if (xmtfOrderChangeEntry instanceof Boolean) {
				if (isCheckOldValue && srcBillEntryRow != null) {
					oldValueStr = transBoolean(srcBillEntryRow);
				}
				newValueStr = transBoolean(xmtfOrderChangeEntry);
			} else if (xmtfOrderChangeEntry instanceof Date) {
				if (isCheckOldValue && srcBillEntryRow instanceof Date) {
					oldValueStr = transDate(srcBillEntryRow);
				}
				newValueStr = transDate(xmtfOrderChangeEntry);
			} else if (xmtfOrderChangeEntry instanceof BigDecimal) {
				// 取新值精度与单位精度中的较大值
				final int scale = ((BigDecimal) xmtfOrderChangeEntry).scale();
				// The scale is the larger of the new value's scale and the unit precision. For
				// example, with precision 2 and rounding 4, new 3.456 keeps scale 3 and old 3.4
				// becomes 3.400, which is lower, so the result is "3.4 -> 3.456↑". New 5 becomes
				// 5.00 and prints as "5".
				final int scalePrecision = scale > precision ? scale : precision;
				final BigDecimal newValueBigDecimal = ((BigDecimal) xmtfOrderChangeEntry).setScale(scalePrecision,
						deal);
				if (isCheckOldValue && srcBillEntryRow != null) {
					final BigDecimal oldValueBigDecimal = ((BigDecimal) srcBillEntryRow).setScale(scalePrecision, deal);
					//比较新、旧值大小：
					//旧值小于新值，则日志信息显示为：旧值 -> 新值↑
					//旧值大于新值，则日志信息显示为：旧值 -> 新值↓
					//旧值等于新值，则不加标识
					int compareResult = oldValueBigDecimal.compareTo(newValueBigDecimal);
					// Only numeric changes get an arrow; every other type leaves changeFlag empty.
					if(compareResult < 0) {
						changeFlag = "↑";
					}else if(compareResult > 0) {
						changeFlag = "↓";
					}
					oldValueStr = oldValueBigDecimal.stripTrailingZeros().toPlainString();
				}
				newValueStr = newValueBigDecimal.stripTrailingZeros().toPlainString();
			} else {
				if (isCheckOldValue && srcBillEntryRow != null) {
					oldValueStr = srcBillEntryRow.toString();
				}
				newValueStr = xmtfOrderChangeEntry.toString();
			}
			// 不比对原值时只记录新值
			if (!isCheckOldValue) {
				// Without comparison, only the new value is shown, as "none" when it is empty.
				combineValue = transEmpty(newValueStr);
			} else if (StringUtils.isNotEmpty(oldValueStr) || StringUtils.isNotEmpty(newValueStr)) {
				// An unchanged value is shown once without an arrow. When both sides are empty,
				// combineValue stays the "none" default set at the start.
				if(StringUtils.equals(newValueStr, oldValueStr)) {
					combineValue = transEmpty(oldValueStr);
				}else {
					combineValue = transEmpty(oldValueStr) + " -> " + transEmpty(newValueStr) + changeFlag;
				}
			}
			return combineValue;
		}
		return combineValue;
	}

	/**
	 * Maps null or empty text to the localized "none" string used throughout the log.
	 */
	private static String transEmpty(String value) {
		return StringUtils.isEmpty(value)
				? ResManager.loadKDString("无", "XMftOrderChangeLogUtils_4", "bd-mpdm-common", new Object[0]) : value;
	}

	/**
	 * A new formatter is made per call because SimpleDateFormat instances are not thread-safe, and
	 * the result is minute precision only.
	 */
	private static String transDate(Object value) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(((Date) value));
	}

	/**
	 * Replaces the words true and false in the value's text with the localized yes and no strings.
	 */
	private static String transBoolean(Object value) {
		return value.toString()
				.replace("false",
						ResManager.loadKDString("否", "XMftOrderChangeLogUtils_5", "bd-mpdm-common", new Object[0]))
				.replace("true",
						ResManager.loadKDString("是", "XMftOrderChangeLogUtils_6", "bd-mpdm-common", new Object[0]));
	}

	private static String queryOrgName(Long id, String transFrom) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(id, transFrom);
		return dynamicObject.getString("name");
	}

	/**
	 * Reduces reference values to something printable. For stock "materialid", the material
	 * master's name is used; other references use their name when their string form contains
	 * ",name,", and otherwise their primary key. Plain values pass through unchanged.
	 */
	private static Object getValue(String stock, Object changefield) {
		Object value = null;
		if (changefield instanceof DynamicObject) {
			if ("materialid".equals(stock)) {
				// get name
				value = ((DynamicObject) changefield).getString("masterid.name");
			} else {
				if (changefield.toString().contains(",name,")) {
					// get value
					value = ((DynamicObject) changefield).getString("name");
				} else {
					value = ((DynamicObject) changefield).getPkValue();
				}
			}
		} else {
			value = changefield;
		}
		return value;
	}
}
