/*
 * Builds change-log records for stock change bills by comparing each entry field's value on a
 * source stock bill entry with its value on the stock change entry. getChangeFieldList produces a
 * list of ChangeObject items (column, old value, new value); a caller passes that list to
 * addChangeLog, which creates one log object for one change entry. createStockChangeLogEntry then
 * formats each value into display text: localized labels for enum codes and booleans, dates as
 * minutes, and decimals rounded to the unit precision. Auxiliary-property fields are resolved
 * through platform queries into name-to-display-value JSON maps. Old logs for the same entries can
 * be removed with validateLogIsExistAndDelete.
 */
package kd.bd.mpdm.common.stockchange.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description 变更日志
 */
public class StockChangeLogUtils {

	/**
	 * Shared class logger; it records the raw values of fields that format to empty or that fail
	 * to convert.
	 */
	private final static Log logger = LogFactory.getLog(StockChangeLogUtils.class);
    /**
     * 私有构造函数
     */ 
     private StockChangeLogUtils() {}
     
    /**
     * @Description 生成日志数据包
     * @param changelist
     * @param stockChangeEntry
     * @param stockChangeBill
     * @return
     */
    public static DynamicObject addChangeLog(List<ChangeObject> changelist, DynamicObject stockChangeEntry, DynamicObject stockChangeBill) {
        // 日志实体类型
    	MainEntityType dt = EntityMetadataCache.getDataEntityType(StockChangeUtils.getEntityName(
    			3, 4, stockChangeBill.getDataEntityType().getName()));
        // 实体对象
        DynamicObject xmftstocklog = (DynamicObject) dt.createInstance();
        // BOM变更日志单值属性
        xmftstocklog.set("stockchangeid", stockChangeBill.getPkValue());
        // Links the log to its source change bill and entry by primary key;
        // validateLogIsExistAndDelete later filters on stockchangeentryid.
        xmftstocklog.set("stockchangeentryid", stockChangeEntry.getPkValue());
       
        // Header values are copied from the bill as they are, so the log shows the bill number,
        // organisation, creator and reason in force when the log is built.
        xmftstocklog.set("changeno", stockChangeBill.get("billno"));
        xmftstocklog.set("org", stockChangeBill.get("org"));
        xmftstocklog.set("creator", stockChangeBill.get("creator"));
        xmftstocklog.set("createtime", stockChangeBill.get("createtime"));
        xmftstocklog.set("reason", stockChangeBill.get("reason"));
        // Every new log starts with status "A".
        xmftstocklog.set("billstatus", "A");
        
        // These fields are read from the change entry, not the bill, so they identify the stock
        // bill row that the change targets.
        xmftstocklog.set("entryidf", stockChangeEntry.get("entryidf"));
        xmftstocklog.set("stockno", stockChangeEntry.get("stockno"));
        xmftstocklog.set("stockentryid", stockChangeEntry.get("stockentryid"));
        xmftstocklog.set("stockid", stockChangeEntry.get("stockid"));
        // The seq value is stored as a string.
        xmftstocklog.set("stockchangeentryseq", stockChangeEntry.getString("seq"));
        // 分录变更类型
        String entrychangetype = stockChangeEntry.getString("entrychangetype");
        // The log has exactly one detail row, created here and filled by
        // createStockChangeLogEntry.
        DynamicObjectCollection entryentity = xmftstocklog.getDynamicObjectCollection("entryentity");
        DynamicObject addNew = entryentity.addNew();
        
        // The field list must already hold the changes for this same entry; this call only formats
        // values and does not compare them.
        StockChangeLogUtils.createStockChangeLogEntry(stockChangeEntry, changelist, entrychangetype, addNew);
        
       
        // The object is built in memory and returned to the caller; this method does not save it.
        return xmftstocklog;
    }
    
    /**
     * @Description   创建变更日志分录
     * @param stockChangeEntry
     * @param changelist
     * @param entrychangetype
     * @param addNew
     */
    public static void createStockChangeLogEntry(DynamicObject stockChangeEntry,
           List<ChangeObject> changelist , String entrychangetype, DynamicObject addNew) {
    	//小数精度
    	DynamicObject materialUnitid = stockChangeEntry.getDynamicObject("materialunitid");
    	// Decimal places for quantities come from the material's unit; when the entry has no unit,
    	// four places are used.
    	int precision = materialUnitid == null ? 4 : materialUnitid.getInt("precision");
        //物料
        DynamicObject materialProdInfo = stockChangeEntry.getDynamicObject("materialid");
        // 物料ID
        addNew.set("materialid",materialProdInfo);
        //循环参与变更的字段
        for(ChangeObject changeObject : changelist) {
        	// The properties of the log entry row, read on each pass; all checks against them use
        	// the field code.
        	DataEntityPropertyCollection properties = addNew.getDynamicObjectType().getProperties();
        	//存在不同型号中字段属性不一致的情况
        	String colName = changeObject.getColName();
        	// Fields that the log entry type does not define are skipped, because the log entity
        	// may not carry every field of the stock entry.
        	boolean containsKey = properties.containsKey(colName);
        	if(!containsKey) {
        		continue;
        	}
        	 //新值与旧值，特征为json类型
        	Object newValue = changeObject.getNewValue();
        	Object oldValue = changeObject.getOldValue();
        	// The quantity type is stored as its raw new value, with no old-to-new text.
        	if(StringUtils.equals("qtytype", colName)) {
        		addNew.set("qtytype", newValue);
        		continue;
        	}
        	// Entry change type "A" records only the new value; any other type records an
        	// old-to-new comparison.
        	if(StringUtils.equals("A", entrychangetype) ) {
        		if(StringUtils.equals("childauxpropertyid", colName)) {
        			replaceJSONObject(newValue,colName,addNew);
        			continue;
        		}
          	   // The old value is ignored on this path, so an added row shows values such as "5"
          	   // rather than "->5".
          	   addNewEntryValue(newValue,colName,precision,addNew);
        	}else {
        		// 特征可能存在新增或删除的情况
        		 if(StringUtils.equals("childauxpropertyid", colName)) {
        			// Auxiliary properties hold JSON maps built by settleAuxProperty; the
        			// two-argument overload writes one "key:old->new" pair per key.
        			replaceJSONObject(oldValue,newValue,colName,addNew);
        			continue;
        		}
        		 // Scalar fields go through repalce, which formats both sides, joins them with
        		 // "->" and marks the direction of numeric changes.
        		 repalce(oldValue, newValue, colName, addNew,precision);
        	}
          		
        }
        //变更类型
        addNew.set("entrychangetype", entrychangetype);
    }
   
	/**
     * @Description 获取变更记录字段
     * @param stockBillEntry :原始仓库单据分录实体
     * @param stockChangeEntry :原始仓库变更单据分录实体
     * @param stockChangeName 实体编码
     * @return 
     */
    public static List<ChangeObject>  getChangeFieldList(DynamicObject stockBillEntry,DynamicObject stockChangeEntry,String stockChangeName) {
		// The set of compared fields comes from the change entity's definition, so both entries
		// are read by the same codes.
		Set<String> stockFields =StockChangeUtils.getAllStockEentryFields(stockChangeName); 
		// Sized to the field count because each field adds exactly one ChangeObject, auxiliary
		// fields included.
		List<ChangeObject>  changelist =new  ArrayList<ChangeObject> (stockFields.size());
		Object stockfield=null;
		Object stockchangefield=null;
		// Fields are visited in the set's iteration order, which is the order of the returned
		// list.
		for(String stockField :stockFields) {
			if("childauxpropertyid".equals(stockField)) {
				Object stockBillField = stockBillEntry.get(stockField);
				Object stockChangeField = stockChangeEntry.get(stockField);
				// The auxiliary property is passed as the raw object, because it must be expanded
				// into a JSON map before it can be compared.
				settleAuxProperty(stockField,stockBillField,stockChangeField,changelist);
				continue;
			}
			// Blank values on either side are turned into "" here, so empty and null values
			// compare alike in the formatting step.
			stockfield = getStockChangeField(stockField,stockBillEntry);
			stockchangefield = getStockChangeField(stockField, stockChangeEntry);
			// The old value comes from the stock bill entry and the new value from the change
			// entry; both become display values through getValue.
			setChangeFieldList(changelist, stockfield, stockchangefield, stockField);
	   }
		// The list holds every field, changed or not; whether values match is decided later in
		// repalce or replaceJSONObject.
		return changelist;
    }
    /**
	 * @Description 处理特征项的变更日志赋值
	 * @param stockField  :仓库单据分录字段编码
	 * @param stockBillField  :仓库单据分录字段原始值
	 * @param stockChangeField  :仓库变更单据分录字段变更后的值
	 * @param changelist :日志数据集合
	 */
	private static void settleAuxProperty(String stockField, Object stockBillField, Object stockChangeField,
			List<ChangeObject> changelist) {
		// One ChangeObject is produced per call, even when neither side has auxiliary entries; its
		// values are then empty JSON maps.
		ChangeObject changeObject =new ChangeObject();
		changeObject.setColName(stockField);
		// 拿到特征项的各种JSON
		JSONObject stockBillJson = getBaseAux(stockBillField);
		// Each side becomes a map of flex field code to raw value; a null or zero side gives an
		// empty map.
		JSONObject stockChangeJson = getBaseAux(stockChangeField);
		// 所有参与变更的字段
		Set<String> stockBillSet = stockBillJson.keySet();
		Set<String> stockChangeSet = stockChangeJson.keySet();
		Set<String> stockSet = new HashSet<>();
		stockSet.addAll(stockBillSet);
		// The union of keys, so a property that exists on only one side is still reported, with
		// null on the other side.
		stockSet.addAll(stockChangeSet);
		// 新建两个json后期存放最终值
		JSONObject newStockBillJson = new JSONObject();
		JSONObject newStockChangeJson = new JSONObject();
		// Copies every key into both result maps, so both maps share the same key set and missing
		// entries hold null.
		for (String property : stockSet) {
			// 取出原始值和变更值
			Object stockBillProperty = stockBillJson.get(property);
			Object stockChangeProperty = stockChangeJson.get(property);
			newStockBillJson.put(property, stockBillProperty);
			newStockChangeJson.put(property, stockChangeProperty);
		}
		// 存放记录
		JSONObject stockRes = new JSONObject();
		JSONObject changeRes = new JSONObject();
		// Loads the definition of each auxiliary property in the union: display name, value type
		// and the entity that supplies its values.
		DataSet rows = QueryServiceHelper.queryDataSet("settleAuxProperty", "bd_auxproperty", 
				"flexfield,name,valuetype,valuesource,assistanttype",new QFilter[] { new QFilter("flexfield","in",stockSet) }, null);
		try {
			while (rows.hasNext()) {
				Row next = rows.next();
				String name = next.getString("name");
				Integer valuetype = next.getInteger("valuetype");
				String valuesource = next.getString("valuesource");
				String flexfield = next.getString("flexfield");
				// Value type 1 is base data looked up by id, 2 is assistant data looked up by
				// master id, and 3 is plain text; any other value type adds nothing to the output.
				switch (valuetype) {
				case 1:
					// 基础资料
					List<Long> ids = new ArrayList<>();
					// A missing id becomes 0 so that the "in" filter and the equals checks below
					// never see null; id 0 matches no row, so that side keeps "".
					Long stock = newStockBillJson.getLong(flexfield) == null ? 0L : newStockBillJson.getLong(flexfield);
					Long change = newStockChangeJson.getLong(flexfield) == null ? 0L
							: newStockChangeJson.getLong(flexfield);
					ids.add(stock);
					ids.add(change);
					// Both sides default to "" under the property's display name, which becomes
					// the key shown in the log, not the flex field code.
					stockRes.put(name, "");
					changeRes.put(name, "");
					// The name column differs by entity, so it is found through getNameProperty
					// and aliased to "name". For example, old id 10 and new id 12 give one query
					// with id in (10, 12).
					DataSet dataResult = QueryServiceHelper.queryDataSet("queryBaseData", valuesource,
							getNameProperty(valuesource) + " AS name,id",
							new QFilter[] { new QFilter("id", "in", ids) }, "");
					try {
						while (dataResult.hasNext()) {
							Row row = dataResult.next();
							String res = row.getString("name");
							Long id = row.getLong("id");
							// These are two independent checks because old and new may be the same
							// id; one row then fills both maps.
							if (stock.equals(id)) {
								stockRes.put(name, res);
							}
							// The new-side map receives the name whose id equals the new value.
							if (change.equals(id)) {
								changeRes.put(name, res);
							}
						}
					} finally {
						if (Objects.nonNull(dataResult)) {
							dataResult.close();
						}
					}

					break;
				// Assistant data is matched by masterid in the assistant data detail table, not by
				// id.
				case 2:
					// 辅助资料
					List<Long> masterids = new ArrayList<>();
					Long stock1 = newStockBillJson.getLong(flexfield) == null ? 0L : newStockBillJson.getLong(flexfield);
					Long change1 = newStockChangeJson.getLong(flexfield) == null ? 0L
							: newStockChangeJson.getLong(flexfield);
					masterids.add(stock1);
					masterids.add(change1);
					stockRes.put(name, "");
					changeRes.put(name, "");
					// The result set is closed in finally so that it is released even if reading a
					// row fails.
					DataSet dataSet =  QueryServiceHelper.queryDataSet("queryAssiatantData", "bos_assistantdata_detail", 
							  "name,masterid", new QFilter[] { new QFilter("masterid", "in", masterids) }, "");
					try {
						while (dataSet.hasNext()) {
							Row row = dataSet.next();
							String res = row.getString("name");
							Long id = row.getLong("masterid");
							if (stock1.equals(id)) {
								stockRes.put(name, res);
							}
							if (change1.equals(id)) {
								changeRes.put(name, res);
							}
						}
					} finally {
						if (Objects.nonNull(dataSet)) {
							dataSet.close();
						}
					}
					
					break;
				// Text values are copied directly; null becomes "".
				case 3:
					// 普通文本
					String stock2 = newStockBillJson.getString(flexfield) == null ? "":newStockBillJson.getString(flexfield);
					String change2 = newStockChangeJson.getString(flexfield) == null ? "":newStockChangeJson.getString(flexfield);
					stockRes.put(name,stock2);
					changeRes.put(name,change2);
					break;
				}
			}
			// The old and new values are set to the resolved JSON maps only after every definition
			// row has been read.
			changeObject.setOldValue(stockRes);
			changeObject.setNewValue(changeRes);
			// The object is added inside the try, so a failed query adds nothing to the list.
			changelist.add(changeObject);
		}finally {
			if(Objects.nonNull(rows)) {
				rows.close();
			}
		}
		
		
		
	}
	/**
	 * @Description 获取特征项属性对象
	 * @param obj  :特征值
	 * @return
	 */
	private static JSONObject getBaseAux(Object obj) {
		// Starts empty, so unsupported input types, null and zero all give an empty map.
		JSONObject res = new JSONObject();
		// A dynamic-object value stores its map as a JSON string in its "value" property, and that
		// string is parsed directly.
		if (obj instanceof DynamicObject) {
			String value = ((DynamicObject) obj).get("value").toString();
			res = JSONObject.parseObject(value);
		} else {
			// A non-zero Long is treated as a key into the flex-property tables; 0 means no
			// auxiliary data.
			if (obj instanceof Long && (Long) obj != 0L) {
				
				// The same filter on "hx" is used for both queries, for base-data values and for
				// text values.
				QFilter hx = new QFilter("hx", "=", obj);
				DataSet ds = QueryServiceHelper.queryDataSet("queryaux_getBaseAux", "bd_flexauxprop_bd",
						"auxproptype,auxpropval",new QFilter[] {hx}, "");
				try {
					while(ds.hasNext()) {
						Row next = ds.next();
						String key = next.getString("auxproptype");
						// Each row maps a property type code to its value; a later row with the
						// same code replaces the earlier one.
						Long value = next.getLong("auxpropval");			
						res.put(key, value);
						
					}
				}finally {
					if(Objects.nonNull(ds)) {
						ds.close();
					}
				}
				
				// The text table is read after the base-data table, so where a code appears in
				// both tables the text-table value is kept.
				DataSet ds1 = QueryServiceHelper.queryDataSet("queryaux_getText", "bd_flexauxprop_txt",
						"auxproptype,auxpropval",new QFilter[] {hx}, "");
				try {
					while(ds1.hasNext()) {
						Row next = ds1.next();
						String key = next.getString("auxproptype");
						Long value = next.getLong("auxpropval");			
						res.put(key, value);
					}
				}finally {
					if(Objects.nonNull(ds1)) {
						ds1.close();
					}
				}
				
			}
		}
		// Both query result sets have been closed by this point; only the in-memory map is
		// returned.
		return res;
	}
    
    /**
     * @Description 获取基础资料名称属性
     * @param source
     * @return
     */
    private static String getNameProperty(String source) {
		// Resolves a form number to its entity type id through the form metadata cache.
		String billEntityTypeId = FormMetadataCache.getFormConfig(source).getEntityTypeId();        
        // The cast requires the source to be a base-data entity; the returned property name is
        // used as a query column in settleAuxProperty.
        BasedataEntityType entityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(billEntityTypeId);
        return entityType.getNameProperty();
	}
    
    /**
     * @Description 不对比获取日志字段
     * @param stockChangeEntry :原始仓库变更单据分录实体
     * @param stockChangeName 实体编码
     * @return 
     */
	public static List<ChangeObject>  getChangeFieldList(DynamicObject stockChangeEntry,String stockChangeName) {
		// Used when there is no source stock bill entry to compare against, such as newly added
		// entries.
		Set<String> stockFields =StockChangeUtils.getAllStockEentryFields(stockChangeName); 
		Object stockchangefield=null;
		// Sized to the field count, because one ChangeObject is added per field.
		List<ChangeObject>  changelist =new  ArrayList<ChangeObject> (stockFields.size());
		for(String stockField :stockFields) {
			if("childauxpropertyid".equals(stockField)) {
				//特征特殊处理
				settleAddNewAuxProperty(stockField, stockChangeEntry, changelist);
				continue;
			}
			
			
			// Blank values are normalised to "" here, just as in the comparing overload.
			stockchangefield = getStockChangeField(stockField, stockChangeEntry);
			//旧值为空，只记新值
			setChangeFieldList(changelist, "",stockchangefield, stockField);
	   }
	   return changelist;
    }
	
	/**
	 * @Description 特征项处理
	 * @param stockField :参与变更的仓库特征字段
	 * @param stockChangeEntry
	 * @param changelist :日志集合
	 */
	private static void settleAddNewAuxProperty(String stockField, DynamicObject stockChangeEntry,
			List<ChangeObject> changelist) {
		// Reads the raw auxiliary value from the change entry.
		Object o = stockChangeEntry.get(stockField);
		// Passing null as the old side gives an empty old map, so every resolved old value is "".
		settleAuxProperty(stockField,null,o,changelist);
	}
	/**
	 * @Description 获取变更单分录相应字段的值
	 * @param stockField
	 * @param stockChangeEntry
	 * @return
	 */
	private static Object getStockChangeField(String stockField, DynamicObject stockChangeEntry) {
		// Returns the raw field value; a value that StringUtils.isBlank treats as blank is
		// replaced by "".
		Object stockchangefield = stockChangeEntry.get(stockField);
		// Normalising to "" gives the formatting methods a non-null string in place of a blank
		// value.
		if(StringUtils.isBlank(stockchangefield)) {
			stockchangefield = "";
		}
		return stockchangefield;
	}
	/**
	 * @Description 给变更记录集合赋值
	 * @param changelist
	 * @param stockfield
	 * @param stockchangefield
	 * @param stockField
	 */
	private static void setChangeFieldList(List<ChangeObject> changelist, Object stockfield, Object stockchangefield, String stockField) {
		// 记录变更信息：属性字段，旧值，新值
		ChangeObject changefield = new ChangeObject();
		// The column name must match a property code in the log entry, or
		// createStockChangeLogEntry will skip it.
		changefield.setColName(stockField);
		// getValue turns reference fields into their name, number or key before storing, so only
		// display values reach the log.
		changefield.setNewValue(StockChangeLogUtils.getValue(stockField,stockchangefield));
	    changefield.setOldValue(StockChangeLogUtils.getValue(stockField,stockfield));
		changelist.add(changefield);
	   
	}
	/**
	 * @Description   日志记录数据处理---新增 
	 * @param newValue
	 * @param colName
	 * @param precision
	 * @param addNew
	 */
	public static void addNewEntryValue(Object newValue, String colName,int precision,DynamicObject addNew) {
		// Holds the final display text; it stays "" only if no branch below produces text.
		String newValueString = "";
		// Type checks come before the column checks, so a boolean or date field never reaches the
		// column-specific mappings.
		if (newValue instanceof Boolean) {
			newValueString = replaceBooleanField(newValue);
		} else if (newValue instanceof Date){
			// Dates are stored at minute precision, for example "2024/05/01 08:30" style text.
			newValueString =new SimpleDateFormat("yyyy/MM/dd HH:mm").format((Date)newValue);
		} else {
			// Enum-coded columns are mapped from codes to localized labels by the replace*
			// helpers.
			if (StringUtils.equals("supplymode",colName)) {
				newValueString = replaceSupplyMode(newValue);
			}else if (StringUtils.equals("wastagerateformula",colName)) {
				newValueString = replaceWastagerateFormula(newValue);
			}else if (StringUtils.equals("overissuecontrl",colName)) {
				newValueString = replaceOverissueContrl(newValue);
			}else if (StringUtils.equals("issuemode",colName)) {
				newValueString = replaceIssuemode(newValue);
			}else if (StringUtils.equals("isbackflush",colName)) {
				// For the scrap rate, trailing zeros are removed: 5.5000 becomes "5.5" and 10.00
				// becomes "1E+1" before toPlainString, so the result is "10".
				newValueString = replaceIsbackflush(newValue);
			}else if (StringUtils.equals("scraprate",colName)) {
				//报废率去掉末尾的0
				newValueString = ((BigDecimal)newValue).stripTrailingZeros().toPlainString();
			}else {
				// Other decimals are rounded to the smaller of their own scale and the unit
				// precision.
				if (newValue instanceof BigDecimal) {
					// 取新值精度与单位精度中较小者
					int scale = ((BigDecimal)newValue).scale();
					// Example: 12.345678 with precision 4 gives scale 4 and "12.3457"; 3.50 with
					// precision 4 keeps scale 2 and gives "3.50".
					int scalePrecision = scale > precision ? precision : scale;
					// Rounds half up at that scale.
					BigDecimal newValueBigDecimal = ((BigDecimal)newValue).setScale(scalePrecision, BigDecimal.ROUND_HALF_UP);
				    // 保证不会出现E
					newValueString = newValueBigDecimal.toEngineeringString();
				}else {
					newValueString = String.valueOf(newValue);
				}
			}
		}
		// A null value turns into the text "null" through String.valueOf; that text and empty text
		// are both shown as the localized placeholder for "none".
		if (StringUtils.equalsIgnoreCase(newValueString, "null") || newValueString.isEmpty()) {
			// Loads the localized placeholder text for "none".
			newValueString = ResManager.loadKDString("无", "StockChangeLogUtils_0", "bd-mpdm-common");
			String errMsg = String.format("addNewEntryValue newValue=%s;colName=%s",newValue,colName);
			logger.info(errMsg);
		}
		// Stores only the new value, with no arrow; old values are not used on this path.
		addNew.set(colName, newValueString);
	}
	
	/**
	 * @Description 处理单分录旧值新值落库
	 * @param oldValue
	 * @param newValue
	 * @param colName
	 * @param precision 单位精度
	 * @return 旧值与新值以逗号拼接
	 */
	public static String getOldValueAndNewValue(Object oldValue, Object newValue, String colName,int precision) {
		//定义最终落库值
		String oldValueString = null;
		// Both results start as "" inside the try, so a branch that does not set one side leaves
		// that side empty.
		String newValueString = null;
		// Any conversion error is logged with both raw values and then rethrown unchanged.
		try {
			oldValueString = "";
			newValueString = "";
			// Branches are chosen mainly by the new value's type; for a boolean field both sides
			// become yes/no labels.
			if (newValue instanceof Boolean) {
				oldValueString = replaceBooleanField(oldValue);
				newValueString = replaceBooleanField(newValue);
			} else if (newValue instanceof Date || oldValue instanceof Timestamp) {
				// 若是时间类型的值转换落库数据
				if(oldValue instanceof Date) {
					// A side is formatted only when it is itself a Date; a blank side stays "".
					oldValueString = new SimpleDateFormat("yyyy/MM/dd HH:mm").format((Date)oldValue);
				}
				// The new side is formatted to minutes only when it is a Date.
				if(newValue instanceof Date) {
					newValueString = new SimpleDateFormat("yyyy/MM/dd HH:mm").format((Date)newValue);
				}
			} else {
				// Enum columns map both sides through the same helper, so old and new use the same
				// labels.
				if (StringUtils.equals("supplymode", colName)) {
					// 供应商类型
					oldValueString = replaceSupplyMode(oldValue);
					newValueString = replaceSupplyMode(newValue);
				} else if (StringUtils.equals("wastagerateformula", colName)) {
					// 损耗率计算公式
					oldValueString = replaceWastagerateFormula(oldValue);
					newValueString = replaceWastagerateFormula(newValue);
				} else if (StringUtils.equals("overissuecontrl", colName)) {
					// 超发料控制
					oldValueString = replaceOverissueContrl(oldValue);
					newValueString = replaceOverissueContrl(newValue);
				} else if (StringUtils.equals("issuemode", colName)) {
					// 领料模式
					oldValueString = replaceIssuemode(oldValue);
					newValueString = replaceIssuemode(newValue);
				} else if (StringUtils.equals("isbackflush", colName)) {
					// 是否倒冲
					oldValueString = replaceIsbackflush(oldValue);
					newValueString = replaceIsbackflush(newValue);
				}else if (oldValue instanceof BigDecimal) {
					// 取新值精度与单位精度中较小者，新旧值统一按该精度处理
					int scale = ((BigDecimal) newValue).scale();
					// Example: old 2.5, new 3.125 and precision 2 give scale 2, so the results are
					// "2.50" and "3.13".
					int scalePrecision = scale > precision ? precision : scale;
					// Rounds half up to the shared scale.
					BigDecimal newValueBigDecimal = ((BigDecimal) newValue).setScale(scalePrecision,BigDecimal.ROUND_HALF_UP);
					BigDecimal oldValueBigDecimal = ((BigDecimal) oldValue).setScale(scalePrecision,BigDecimal.ROUND_HALF_UP); 
					// 保证不会出现E														
					oldValueString = oldValueBigDecimal.toEngineeringString();
					newValueString = newValueBigDecimal.toEngineeringString();
				} else {
					// Any other value is stored through toString, with null shown as "".
					oldValueString = oldValue ==null ? "":oldValue.toString();
					newValueString = newValue ==null ? "":newValue.toString();
				}
			}

		}catch (Exception e) {
			// Logs the column and both raw values before rethrowing, so the failing field can be
			// found.
			logger.info("变更日志colName:"+colName+"--"+oldValue+"--"+newValue);
			throw e;
		}
		
		// The result is "old,new"; repalce splits it again and handles values that themselves
		// contain commas.
		return oldValueString+","+newValueString;
	}
	/**
	 * @Description 处理JSON类型
	 * @param stockValue
	 * @param changeValue
	 * @param colName
	 * @param addnew
	 */
	public static void replaceJSONObject(Object stockValue, Object changeValue, String colName,
			DynamicObject addnew) {
		// Both sides must be JSON maps; any other input stores "".
		if (stockValue instanceof JSONObject && changeValue instanceof JSONObject) {
			JSONObject oldValue = (JSONObject) stockValue;
			JSONObject newValue = (JSONObject) changeValue;
			// An empty old map stores the "none" placeholder and nothing else, even when the new
			// map has entries.
			if (oldValue == null || newValue == null || oldValue.size() == 0) {
			    addnew.set(colName, ResManager.loadKDString("无", "StockChangeLogUtils_0", "bd-mpdm-common"));
			    return;
			}
			String oldValueString = "";
			String newValueString = "";
			StringJoiner stringJoiner = new StringJoiner(";");
			// Only keys of the old map are listed; settleAuxProperty gives both maps the same
			// keys.
			for (String key : oldValue.keySet()) {
			       oldValueString = oldValue.getString(key);
			       newValueString = newValue.getString(key);
			       if(StringUtils.isBlank(oldValueString)) {
			    	   oldValueString = ResManager.loadKDString("无", "StockChangeLogUtils_0", "bd-mpdm-common");
			       }
			       if(StringUtils.isBlank(newValueString)) {
			    	   newValueString = ResManager.loadKDString("无", "StockChangeLogUtils_0", "bd-mpdm-common");
			       }
			       // Example: {"Color":"Red"} and {"Color":"Blue"} give "Color:Red->Blue"; pairs
			       // are joined with ";".
			       String colValue = oldValueString + "->" + newValueString;
			       // When the two values are equal, only the new value is written, as in
			       // "Color:Blue".
			       if (StringUtils.equals(oldValueString, newValueString)) {
			    	      //旧值新值相同时只记录新值
						stringJoiner.add(key + ":" + newValueString);
						continue;
				   }
			       stringJoiner.add(key + ":" + colValue);
				} 
			// Writes the joined pairs as one string into the auxiliary column.
			addnew.set(colName, stringJoiner.toString());
		} else {
			// Input that is not a JSON map is stored as "".
			addnew.set(colName, "");
		}
	}
	/**
	 * @Description  处理JSON新增类型
	 * @param changeValue
	 * @param colName :字段
	 * @param addnew :分录实体
	 */
	public static void replaceJSONObject( Object changeValue, String colName,
			DynamicObject addnew) {
		// The new-only form for added entries: it writes "key:value" pairs with no arrows.
		if (changeValue instanceof JSONObject) {

			JSONObject newValue = (JSONObject) changeValue;
			// An empty map stores the "none" placeholder.
			if (newValue == null || newValue.size() == 0) {
				addnew.set(colName, ResManager.loadKDString("无", "StockChangeLogUtils_0", "bd-mpdm-common"));
				return;
			}
			String newValueString = "";
			StringJoiner stringJoiner = new StringJoiner(";");
			// Blank values become the placeholder, so every key appears in the output.
			for (String key : newValue.keySet()) {
				newValueString = newValue.getString(key);
				if(StringUtils.isBlank(newValueString)) {
					newValueString = ResManager.loadKDString("无", "StockChangeLogUtils_0", "bd-mpdm-common");
			    }	
				stringJoiner.add(key + ":" + newValueString);
			}
			
			// For example, {"Color":"Red","Size":""} becomes "Color:Red;Size:" followed by the
			// placeholder.
			addnew.set(colName, stringJoiner.toString());
		} else {
			addnew.set(colName, "");
		}
	}
	/**
	 * @Description  分录字段数据转换
	 * @param oldValue
	 * @param newValue
	 * @param colName
	 * @param addNew
	 * @param precision
	 */
	public static void repalce(Object oldValue, Object newValue, String colName,DynamicObject addNew,int precision) {
		// Gets both sides formatted by the same rules and joined as "old,new".
		String oldValueAndNewValue = getOldValueAndNewValue(oldValue, newValue, colName,precision);
		// The limit -1 keeps trailing empty parts, so "5," splits into "5" and "" and an empty new
		// side is kept.
		String[] split = oldValueAndNewValue.split(",", -1);
		String oldValueString="";
		String newValueString ="";
		// Exactly two parts means neither value contains a comma.
		if(split.length ==2) {
			oldValueString = split[0];
			newValueString = split[1];
		}else if(split.length > 2) {
			//值本身含逗号时，按新值单独转换结果的长度截取
			String newValuePair = getOldValueAndNewValue(newValue, newValue, colName, precision);
			// Formatting the new value against itself gives "X,X", whose length is 2n+1; cutting
			// at n+1 recovers X. Example: old "1,2" and new "3,4" give "1,2,3,4"; the pair is
			// "3,4,3,4" with length 7, so the new value is substring(4), which is "3,4".
			newValueString = newValuePair.substring(newValuePair.length() / 2 + 1);
			// The old value is what remains before the last comma and the new value: here
			// substring(0, 7-3-1) gives "1,2".
			oldValueString = oldValueAndNewValue.substring(0, oldValueAndNewValue.length() - newValueString.length() - 1);
		}
		// Blank sides are shown as the "none" placeholder.
		if(StringUtils.isBlank(oldValueString)) {
			oldValueString = ResManager.loadKDString("无", "StockChangeLogUtils_0", "bd-mpdm-common");
	    }
		if(StringUtils.isBlank(newValueString)) {
			newValueString = ResManager.loadKDString("无", "StockChangeLogUtils_0", "bd-mpdm-common");
	    }
		String colValue = oldValueString + "->" + newValueString;
		// Unchanged values store only the new text, with no arrow.
		if (StringUtils.equals(oldValueString, newValueString)) {
			//旧值新值相同时只记录新值
			addNew.set(colName, newValueString);
		} else {
			// For decimals, an up or down arrow marks the direction; equal amounts with different
			// text get no arrow.
			if (oldValue instanceof BigDecimal) {
				//数值类型标记增减方向
				if(new BigDecimal(oldValueString).compareTo(new BigDecimal(newValueString)) < 0) {
					colValue +=" ↑";
				}else if (new BigDecimal(newValueString).compareTo(new BigDecimal(oldValueString)) < 0) {
					colValue +=" ↓";
				}
			} 
			// A failure to store the text is logged with the column and value, then rethrown.
			try {
				addNew.set(colName, colValue);
			} catch (Exception e) {
				logger.info("变更日志colName:"+colName+"--"+colValue);
				throw e;
			}
			
		}
	}
	/**
	 * @Description 处理是否倒冲
	 * @param oldValue
	 * @return
	 */
	public static String replaceIsbackflush(Object oldValue) {
		// The value must not be null; code A, B or C is replaced by its localized backflush label.
		return oldValue.toString()
				.replace("A", ResManager.loadKDString("不倒冲", "StockChangeLogUtils_1", "bd-mpdm-common"))
            	.replace("B", ResManager.loadKDString("始终倒冲", "StockChangeLogUtils_2", "bd-mpdm-common"))
            	.replace("C", ResManager.loadKDString("工作中心决定是否倒冲。", "StockChangeLogUtils_3", "bd-mpdm-common"));
	}
	
	/**
	 * @Description 处理领料模式
	 * @param oldValue
	 * @return
	 */
	public static String replaceIssuemode(Object oldValue) {
		// Maps issue-mode codes A, B and C to localized labels by plain string replacement.
		return oldValue.toString()
				.replace("A", ResManager.loadKDString("生产领料", "StockChangeLogUtils_4", "bd-mpdm-common"))//生产领料,直送,不领料
            	.replace("B", ResManager.loadKDString("直送", "StockChangeLogUtils_5", "bd-mpdm-common"))
            	.replace("C", ResManager.loadKDString("不领料", "StockChangeLogUtils_6", "mmc-pom-common"));
	}
	
	
	/**
	 * @Description 超发料控制
	 * @param oldValue
	 * @return
	 */
	public static String replaceOverissueContrl(Object oldValue){
		// Maps A to "can over-issue" and B to "cannot over-issue"; other text passes through
		// unchanged.
		return oldValue.toString()
				.replace("A", ResManager.loadKDString("可超发", "StockChangeLogUtils_7", "bd-mpdm-common"))
            	.replace("B", ResManager.loadKDString("不可超发", "StockChangeLogUtils_8", "bd-mpdm-common"));
	}
	
	
	/**
	 * @Description 处理 损耗率计算公式
	 * @param oldValue
	 * @return
	 */
	public static String replaceWastagerateFormula(Object oldValue ){
		// Maps codes A and B to the text of the two wastage-rate formulas.
		return oldValue.toString()
				.replace("A", ResManager.loadKDString("标准用量/（1-损耗率（%））", "StockChangeLogUtils_9", "bd-mpdm-common"))
            	.replace("B", ResManager.loadKDString("标准用量*（1+损耗率（%））", "StockChangeLogUtils_10", "bd-mpdm-common"));
	}
	
	
	/**
	 * @Description 布尔值转换
	 * @param oldValue
	 * @return
	 */
	public static String replaceBooleanField(Object oldValue) {
		// Turns "false" and "true" into localized no/yes labels; the value must not be null.
		return oldValue.toString()
				.replace("false", ResManager.loadKDString("否", "StockChangeLogUtils_11", "bd-mpdm-common"))
            	.replace("true", ResManager.loadKDString("是", "StockChangeLogUtils_12", "bd-mpdm-common"));
	}
	
	
	/**
	 * @Description 供应商类型
	 * @param oldValue
	 * @return
	 */
	public static String replaceSupplyMode(Object  oldValue) {
		// Replaces the supplier-type entity codes for customer, business unit and supplier with
		// localized labels.
		return oldValue.toString()
				.replace("bd_customer", ResManager.loadKDString("客户", "StockChangeLogUtils_13", "bd-mpdm-common"))
            	.replace("bos_org", ResManager.loadKDString("业务单元", "StockChangeLogUtils_14", "bd-mpdm-common"))
            	.replace("bd_supplier", ResManager.loadKDString("供应商", "StockChangeLogUtils_15", "bd-mpdm-common"));
	}
	
	/**
	 * @Description 获取 值
	 * @param stock 属性key
	 * @param changefield 字段值
	 * @return
	 */
	public static Object getValue(String stock , Object changefield) {
		// Non-reference values are returned unchanged; reference values are reduced to one display
		// value.
		Object value = null;
		if(changefield instanceof DynamicObject ) {
			DynamicObject dym =(DynamicObject)changefield;
			// For the material, the name comes from its master record rather than from the
			// referenced object itself.
			if("materialid".equals(stock)) {
				value = dym.getString("masterid.name");
			}else if(dym.getDynamicObjectType().getProperties().containsKey("name")) {
				value = dym.getString("name");
			}else if(dym.getDynamicObjectType().getProperties().containsKey("number")) {
				value = dym.getString("number");
			}else {
				// Falls back to the primary key when the type has neither a name nor a number.
				value = dym.getPkValue();
			}
		}else {
			// Values that are not references are passed through unchanged.
			value = changefield;
		}
		return value;
	}
	/**
	 * 已存在对应分录的变更日志时，直接物理删除其变更日志
	 * @param stockChangeBills
	 */
	public static void validateLogIsExistAndDelete(DynamicObject[] stockChangeBills) {
		//仓库变更单据名称
		String stockChangeName = stockChangeBills[0].getDataEntityType().getName();
		// All bills must be of one entity type and the array must not be empty, because the log
		// entity name comes from the first bill.
		ORMImpl impl = new ORMImpl();
		// Collects the keys of every stock entry row across all bills passed in.
		List<Object>  entryPks = new ArrayList<>(16);
		for(DynamicObject stockChangeBill :stockChangeBills) {
			DynamicObjectCollection  entryCol =stockChangeBill.getDynamicObjectCollection("stockentry");
			for(DynamicObject entryDym :entryCol) {
				// Keys are stored as strings for the filter on stockchangeentryid.
				entryPks.add(entryDym.getPkValue().toString());
			}
		}
		// One filter covers every collected entry, so one exists check and one delete handle the
		// whole batch.
		QFilter qFilter = new QFilter("stockchangeentryid","in",entryPks);
		
		// Uses the same log entity name as addChangeLog, so it finds logs created for these
		// entries.
		boolean exists = impl.exists(StockChangeUtils.getEntityName(3, 4, stockChangeName), new QFilter[] {qFilter});
		// The delete runs only when at least one matching log exists, and it removes every
		// matching log at once.
		if(exists) {
			DeleteServiceHelper.delete(StockChangeUtils.getEntityName(3, 4, stockChangeName),
					new QFilter[] {qFilter});
		}
	}

}
