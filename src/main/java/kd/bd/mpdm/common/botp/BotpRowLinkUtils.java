/*
 * Repairs missing row-level links between a target bill's entry rows and a source bill's entry
 * rows. Each target row is matched to the source row whose seq equals the value in a field the
 * caller names. fixRowLink adds link rows to the loaded target bill and saves it through the save
 * operation. fixRowLinkDB and batchFixRowLinkDB skip the save and batch-insert into three tables:
 * t_botp_billtracker on the sys route, plus the target's link table and tracker table, both found
 * through its link set, on the scm route. In those direct-insert paths, each candidate row is
 * checked against a per-call key set and then against existing data, and all rows are queued
 * before any insert runs.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @desc 设置botp行级关联关系
 */
public class BotpRowLinkUtils {
    
    /**
     * Route for the link and tracker tables named by the target's link set; used by both their
     * existence checks and their inserts.
     */
    private static final DBRoute scmDBRoute = new DBRoute("scm");
    
    /**
     * Route for t_botp_billtracker, used by both its existence check and its insert.
     */
    private static final DBRoute sysDBRoute = new DBRoute("sys");

    /**
     * Matches target entry rows to source entry rows by row number and stores the links by saving
     * the target bill. Source bills are looked up by bill number, not ID.
     */
    public static void fixRowLink(String targetEntityNumber,String targetEntryKey,
    		String srcEntityNumber, String srcEntryFld, String srcRowSeqFld,
    		Object targetBillId, String srcBillNo) {
    	// Any blank argument or a null target ID ends the call quietly, before anything is loaded
    	// or saved.
    	if(StringUtils.isBlank(targetEntityNumber) || StringUtils.isBlank(targetEntryKey)) {
    		return;
    	}
    	if(StringUtils.isBlank(srcEntityNumber) || StringUtils.isBlank(srcEntryFld)
    			|| StringUtils.isBlank(srcRowSeqFld)) {
    		return;
    	}
    	if(StringUtils.isBlank(srcBillNo)) {
    		return;
    	}
    	if(null == targetBillId) {
    		return;
    	}
    	// The whole target bill is loaded because it is saved back once its link collections are
    	// filled.
    	DynamicObject targetBillObj = BusinessDataServiceHelper.loadSingle(targetBillId, targetEntityNumber);
    	// Both table defines are loaded for entry keys, so the source one's table ID is the entry
    	// table ID that ends up in each new link row.
    	TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(targetEntityNumber, targetEntryKey);
    	TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(srcEntityNumber, srcEntryFld);
    	// 从源单取当前行项的关联关系
    	DynamicObject[] sourceBillObjs = loadSourceBill(srcTableDefine, srcBillNo);
    	// 补充关联信息到link集合
    	createLinkEntity(targetTableDefine, targetBillObj, srcTableDefine, sourceBillObjs, srcRowSeqFld);
    	
    	// 保存当前行的lk关联信息
    	SaveServiceHelper.saveOperate(targetEntityNumber, new DynamicObject [] { targetBillObj },  OperateOption.create());
    }

    /**
	 * @Description: 修复botp行级关联关系
	 * 直接批量插入botp记录，不保存下游单据
	 * @param targetEntityNumber 下游单据标识
	 * @param targetEntryKey 下游单据分录标识
	 * @param srcEntityNumber 源单单据标识
	 * @param srcEntryFld 源单分录标识
	 * @param srcRowSeqFld Botp源单行号字段
	 * @param targetBillId 下游单据Id
	 * @param srcBillID 源单Id
	 * @return: void
	 */
    public static void fixRowLinkDB(String targetEntityNumber, String targetEntryKey,
    		String srcEntityNumber, String srcEntryFld, String srcRowSeqFld,
    		Long targetBillId, Long srcBillID) {
    	// Blank entity or entry keys end the call with nothing written.
    	if (StringUtils.isBlank(targetEntityNumber) || StringUtils.isBlank(targetEntryKey)) {
    		return;
    	}
    	if (StringUtils.isBlank(srcEntityNumber) || StringUtils.isBlank(srcEntryFld)
    			|| StringUtils.isBlank(srcRowSeqFld)) {
    		return;
    	}
    	// A null or zero source ID counts as missing; the target ID is only checked for null.
    	if (isNullLong(srcBillID)) {
    		return;
    	}
    	if (null == targetBillId) {
    		return;
    	}
    	// In this path the target bill is loaded only to read its entry rows and their existing
    	// link collections; it is never saved.
    	DynamicObject targetBillObj = BusinessDataServiceHelper.loadSingle(targetBillId, targetEntityNumber);
    	TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(targetEntityNumber, targetEntryKey);
    	TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(srcEntityNumber, srcEntryFld);

    	// If either table name is null or empty, rows for that table are never queued, while
    	// billtracker rows are still written.
    	String targetTcTable = getTcTable(targetEntityNumber);
		String targetLinkTable = getLinkTable(targetTableDefine, targetEntityNumber);
		// Entry table IDs go into the link and tracker rows, while the main table IDs below go
		// into billtracker rows, which link whole bills.
		Long targetEntryTableID = targetTableDefine.getTableId();
		Long srcEntryTableID = srcTableDefine.getTableId(); 
		Long targetTableID = EntityMetadataCache.loadMainTableDefine(targetEntityNumber).getTableId();
		Long srcTableID = EntityMetadataCache.loadMainTableDefine(srcEntityNumber).getTableId();
    	
    	// Used only to generate billtracker primary keys.
    	ORM orm = ORM.create();
    	
    	// 从源单取当前行项的关联关系
    	DynamicObject[] sourceBillObjs = loadSourceBillByID(srcTableDefine, srcBillID);
     	//Map<Row序号，Object[] {源单ID、源单分录ID}>
      	Map<Integer, Object[]> srcRowIds = new HashMap<>();
    	// Maps each source row's seq to its bill ID and entry ID; if two rows share a seq, the
    	// later one replaces the earlier.
    	for (DynamicObject srcObj : sourceBillObjs) {
    		DynamicObjectCollection srcRows = srcObj.getDynamicObjectCollection(srcTableDefine.getEntityKey());
    		for (DynamicObject srcRow : srcRows) {
    			Integer srcRowSeq = srcRow.getInt("seq");
    			Object[] srcRowId = new Object[] { srcObj.getPkValue(), srcRow.getPkValue() };
    			srcRowIds.put(srcRowSeq, srcRowId);
    		}
    	}
    	
    	// 补充关联信息到link集合
    	String lkEntryKey = targetTableDefine.getEntityKey() + "_lk";
    	DynamicObjectCollection targetRows = targetBillObj.getDynamicObjectCollection(targetTableDefine.getEntityKey());
    	
    	// Holds keys of links already queued in this call. The existence queries only see rows
    	// already in the database, not those still queued. Without this set, a bill pair shared by
    	// several target rows would be inserted once per row.
    	Set<String> executeSet = new HashSet<>(16); // 记录处理过的botp关联  
    	String keyString = null;
    	List<Object[]> paramList1 = new ArrayList<>(16);  //t_botp_billtracker
    	List<Object[]> paramList2 = new ArrayList<>(16);  //lk_botp 
    	List<Object[]> paramList3 = new ArrayList<>(16);  //t_botp_tracker 
    	// A target row with no link rows and a seq match queues at most one row per table.
    	for (DynamicObject targetRow : targetRows) {
    		DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);
    		if (!linkRows.isEmpty()) {
    			// 已经有了关联
    			continue;
    		}
    		
    		Long tBillEntryID = (Long)targetRow.getPkValue(); // 下游分录ID
    		// The caller-named field holds the source row number to match. For example, a value of
    		// 3 links to the source row whose seq is 3, and an unmatched value leaves the row
    		// untouched.
    		Integer srcRowSeq = targetRow.getInt(srcRowSeqFld);
    		//从源单找到的数据
    		if (srcRowIds.containsKey(srcRowSeq)) {
    			Object[] srcRowId = srcRowIds.get(srcRowSeq);
    			// Primary keys are converted to Long through their string form, which assumes
    			// numeric keys.
    			Long srcBillId = Long.parseLong(srcRowId[0].toString());
    			Long srcBillEntryId = Long.parseLong(srcRowId[1].toString());
    			
    			//botp_billtracker 
    			keyString = getKeySting("1",srcBillId,targetBillId,"","");
    			// The bill-level key leaves the entry parts empty; for example, source 100 and
    			// target 200 give "1_100_200__". So only one billtracker row is queued per bill
    			// pair, however many rows match.
    			if (executeSet.add(keyString)) {
    				addBilltrackerData(srcTableID, srcBillId,targetTableID,targetBillId,orm,paramList1);  	    				
    			}

    			//lk_botp 
    			keyString = getKeySting("2",srcBillId,targetBillId,srcBillEntryId,tBillEntryID);
    			// Link and tracker keys include both entry IDs, so each source-row/target-row pair
    			// is queued once per table.
    			if (executeSet.add(keyString)) {  
    				// The seq stored in the link row here is the source row number;
    				// batchFixRowLinkDB stores the caller's tseq instead.
    				if(!isNullString(targetLinkTable)){
    					addLinkTableData(targetLinkTable,srcEntryTableID,srcBillId,srcBillEntryId,tBillEntryID,srcRowSeq,paramList2);
    				}	    				
    			}
    			
    			//t_botp_tracker
    			keyString = getKeySting("3",srcBillId,targetBillId,srcBillEntryId,tBillEntryID);
    			if (executeSet.add(keyString)) {  
    				if(!isNullString(targetTcTable)){
    					addTcTableData(targetTcTable,srcEntryTableID,srcBillId,srcBillEntryId,targetEntryTableID,targetBillId,tBillEntryID, paramList3);
    				}
    				
    			}
    		}
    	}
    	
    	//以下为批量导入数据库 
    	//t_botp_billtracker 
    	if (!paramList1.isEmpty()) {
    		// Inserts run in the order billtracker, link table, tracker table. Only the
    		// billtracker insert runs in its own new transaction, which ends when its handle
    		// closes, before the other two start.
    		insertBilltrackerData(paramList1);
        }
    	
    	//lk_botp 
    	if (!paramList2.isEmpty()) {
    		insertLinkTableData(targetLinkTable,paramList2);
        }
    	
    	//t_botp_tracker 
    	if (!paramList3.isEmpty()) {
    		insertTcTableData(targetTcTable,paramList3);
        }
    }   
    
    /**
     * Joins the type tag and four parts with underscores into a dedup key; a null part appears as
     * "null". For example, ("2", 100, 200, 11, 21) gives "2_100_200_11_21", and the leading tag
     * keeps keys for the three tables apart.
     */
    private static String getKeySting(String atype,Object obj1,Object obj2,Object obj3,Object obj4){
   	 StringBuilder bf = new StringBuilder(100);
       bf.append(atype);
       bf.append('_');
       bf.append(obj1);
       bf.append('_');
       bf.append(obj2);
       bf.append('_');
       bf.append(obj3);
       bf.append('_');
       bf.append(obj4);
		 return bf.toString();
   }

    /**
     * @Description: 新增botp关联的billid
     * @param stableid 
     * @param sbillid 源单ID
     * @param ttableid
     * @param tbillid 目标单ID
     * @param orm
     * @param paramList
     * @return: void
     */
    private static void addBilltrackerData(Long stableid,Long sbillid,Long ttableid,Long tbillid, ORM orm, List<Object[]> paramList) {
    	//判断单据关联数据是否重复写入
    	if (!isExistsBilltrackerData(stableid,sbillid,ttableid,tbillid)) {
    		//主键fid
    		Long trackID = orm.genLongId("botp_billtracker");
    		//创建时间fcreatetime
    		Object[] objects = new Object[] { trackID, stableid, sbillid,ttableid,tbillid,new Date()};
            // A pair already present in the table is not queued again, so rerunning the repair
            // adds nothing for it. The array order must match the insert column list.
            paramList.add(objects);
    	}
    }
    
    /**
     * The parameter array follows the placeholder order (sbillid, tbillid, stableid, ttableid),
     * not the method's argument order.
     */
    private static boolean isExistsBilltrackerData(Long stableid,Long sbillid,Long ttableid,Long tbillid) {	    	
 	   StringBuilder bf = new StringBuilder(200);
	   bf.append(" select fid from t_botp_billtracker where fsbillid = ? and  ftbillid = ? and fstableid = ? and fttableid = ?  ");
 	   try (DataSet ds = DB.queryDataSet("mmc-BotpRowLinkUtils-isExistsBilltrackerData", sysDBRoute, bf.toString(), 
 				new Long[] {sbillid,tbillid,stableid,ttableid})) {
 			// Any returned row means the pair exists; try-with-resources closes the DataSet on
 			// every path.
 			if (ds.hasNext()) {
 				return true;
 			}       	
 		}
 	   return false; 
    }
    
    /**
     * @Description: 批量写入botp关联的billid
     * @param paramList  Object{fid,fstableid,fsbillid,fttableid,ftbillid,fcreatetime}顺序存储 
     * @return: void
     */
    private static void insertBilltrackerData(List<Object[]> paramList) {
    	// Starts a new transaction for this batch alone. On failure it is marked for rollback and
    	// the exception is rethrown, and the handle is closed in finally either way.
    	TXHandle txHandle = TX.requiresNew();
		try {
			 StringBuilder bf = new StringBuilder(200);
	    	   bf.append(" insert into t_botp_billtracker(fid,fstableid,fsbillid,fttableid,ftbillid,fcreatetime) ");
	    	   bf.append(" values(?,?,?,?,?,?) ");
	    	   DB.executeBatch(sysDBRoute, bf.toString(), paramList);
			
		} catch (Exception e) {
			txHandle.markRollback();
			throw e;
		} finally {
			txHandle.close();
		}
    }

    /**
     * @Description: 新增botp的lk关联的link
     * @param lkTableName 表名 
     * @param stableid 
     * @param sbillid 源单ID
     * @param sbillEntryid 源单分录ID
     * @param tbillEntryid 目标单分录ID
     * @param seq botp源单行号
     * @param paramList
     * @return: void
     */
    private static void addLinkTableData(String lkTableName,Long stableid,Long sbillid,Long sbillEntryid,Long tbillEntryid,int seq,List<Object[]> paramList) {
    	//判断botp的lk关联数据是否重复写入
    	if (!isExistsLinkTableData(lkTableName,sbillEntryid,tbillEntryid)) {
    		//主键fpkid
    		Long linkID = DBServiceHelper.genGlobalLongId();
    		// Array order matches the insert columns: target entry ID as fentryid, generated
    		// fpkid, seq, source entry table ID as fstableid, source bill ID, and source entry ID
    		// as fsid.
    		Object[] objects = new Object[] { tbillEntryid, linkID, seq, stableid, sbillid,sbillEntryid};
            paramList.add(objects);
    	}
    }
    
    /**
     * Existence is decided by the entry pair alone (target entry ID and source entry ID), not by
     * bill or table IDs. The table name comes from link-set metadata and is concatenated into the
     * SQL.
     */
    private static boolean isExistsLinkTableData(String lkTableName,Long sbillEntryid,Long tbillEntryid) {	    	
 	   StringBuilder bf = new StringBuilder(150);
	   bf.append(" select fpkid from ").append(lkTableName).append(" where fentryid = ? and  fsid = ? "); 
 	   try (DataSet ds = DB.queryDataSet("mmc-BotpRowLinkUtils-isExistsLinkTableData", scmDBRoute, bf.toString(), 
				new Long[] {tbillEntryid,sbillEntryid})) {
 			if (ds.hasNext()) {
 				return true;
 			}       	
 		}
 	   return false; 
    }
    
    /**
     * @Description: 批量写入lk_botp的link
     * @param paramList  Object{fentryid,fpkid,fseq,fstableid,fsbillid,fsid}顺序存储 
     * @return: void
     */
    private static void insertLinkTableData(String lkTableName,List<Object[]> paramList) {
    	 // Runs on the scm route without its own transaction handle, unlike the billtracker
    	 // insert.
    	 StringBuilder bf = new StringBuilder(100);
    	   bf.append(" insert into ").append(lkTableName).append("(fentryid,fpkid,fseq,fstableid,fsbillid,fsid) ");
    	   bf.append(" values(?,?,?,?,?,?) ");
    	   DB.executeBatch(scmDBRoute, bf.toString(), paramList);	
    }
    
    /**
     * @Description: 新增botp的tc数据
     * @param tcTableName
     * @param stableid 
     * @param sbillid 源单ID
     * @param sbillEntryid
     * @param ttableid
     * @param tbillid 目标单ID
     * @param tbillEntryid
     * @param paramList
     * @return: void
     */
    private static void addTcTableData(String tcTableName,Long stableid, Long sbillid, Long sbillEntryid,Long ttableid,Long tbillid,Long tbillEntryid,List<Object[]> paramList) {
    	//判断botp_tracker数据是否重复写入
    	if (!isExistsTcTableData(tcTableName,sbillEntryid,tbillEntryid)) {
    		//主键fid
    		Long tcID = DBServiceHelper.genGlobalLongId();
    		// Order follows the tracker insert columns: generated fid, target bill, target entry
    		// table, target entry ID as ftid, source bill, source entry table, and source entry ID
    		// as fsid.
    		Object[] objects = new Object[] { tcID, tbillid, ttableid,tbillEntryid,sbillid,stableid,sbillEntryid};
            paramList.add(objects);
    	}
    }
      
    /**
     * As with the link table, a match on the target and source entry IDs alone counts as existing.
     */
    private static boolean isExistsTcTableData(String tcTableName,Long sbillEntryid,Long tbillEntryid) {	    	
  	   StringBuilder bf = new StringBuilder(100);
 	   bf.append(" select fid from ").append(tcTableName).append(" where ftid = ? and  fsid = ? "); 
  	   try (DataSet ds = DB.queryDataSet("mmc-BotpRowLinkUtils-isExistsLinkTableData", scmDBRoute, bf.toString(), 
 				new Long[] {tbillEntryid,sbillEntryid})) {
  			if (ds.hasNext()) {
  				return true;
  			}       	
  		}
  	   return false; 
     }
    
    /**
     * @Description: 批量写入botp_tracker的tc
     * @param paramList  Object{fid,ftbillid,fttableid,ftid,fsbillid,fstableid,fsid}顺序存储 
     * @return: void
     */
    private static void insertTcTableData(String tcTableName,List<Object[]> paramList) {
    	 // The seven placeholders must stay in step with the seven-element arrays built by
    	 // addTcTableData.
    	 StringBuilder bf = new StringBuilder(100);
    	   bf.append(" insert into ").append(tcTableName).append("(fid,ftbillid,fttableid,ftid,fsbillid,fstableid,fsid) ");
    	   bf.append(" values(?,?,?,?,?,?,?) ");
    	   DB.executeBatch(scmDBRoute, bf.toString(), paramList);
    }
    
    /**
     * @Description: 通过实体存储获取botp的关联表（lk）
     * @param tableDefine
     * @param entityNumber
     * @return: java.lang.String
     */
    private static String getLinkTable(TableDefine tableDefine,String entityNumber) {
    	// Finds the link-set item whose link entity key is the entry key plus "_lk" and returns
    	// its table name. For example, entry "billentry" is matched against "billentry_lk".
    	LinkSetElement targgetLinkSet = ConvertMetaServiceHelper.loadLinkSet(entityNumber);
		String lkEntryKey = tableDefine.getEntityKey() + "_lk";
		List<LinkSetItemElement> lkitems = targgetLinkSet.getItems();
		for (int i=0; i < lkitems.size(); i++) {
			if (lkitems.get(i).getLinkEntityKey().equals(lkEntryKey)) {
				return lkitems.get(i).getTableName();
			}
		}
    	// No matching item gives an empty string, which callers treat as having no link table.
    	return "";
    }
    
    /**
     * @Description: 通过实体存储获取botp的关联表（tc）
     * @param entityNumber
     * @return: java.lang.String
     */
	private static String getTcTable(String entityNumber) {
		// Returns the tracker table named in the link set; callers skip tracker rows when this is
		// null or empty.
		LinkSetElement targgetLinkSet = ConvertMetaServiceHelper.loadLinkSet(entityNumber);
		return targgetLinkSet.getTrackerTable();
    }

    /**
     * Loads only the bill ID, bill number, entry row IDs and entry seq of the source bill with the
     * given primary key, which is all the seq matching reads.
     */
    private static DynamicObject[] loadSourceBillByID(TableDefine srcTableDefine, Long srcBillID) {
    	BillEntityType sourceMainType = (BillEntityType)EntityMetadataCache.getDataEntityType(srcTableDefine.getEntityNumber());
    	// 选择字段是id和billNo，因此只Load需要的字段
    	// 源单仅需要保存的单据ID和源单编号，以及源单分录上的行ID和行号，不需要仓库等维度信息
    	Set<String> selectFields = new HashSet<>(10);
    	selectFields.add("id");
    	selectFields.add(sourceMainType.getBillNo());
    	selectFields.add(srcTableDefine.getEntityKey() + "." + "id"); // 显式指定分录
    	selectFields.add(srcTableDefine.getEntityKey() + "." + "seq");
    	
    	//根据FID查询
    	QFilter filter = new QFilter(sourceMainType.getPrimaryKey().getName(), "=", srcBillID);
    	
    	// Returns an empty array when no bill has that ID, and then no target row finds a match.
    	DynamicObject[] sourceBillObjs = BusinessDataServiceHelper.load(srcTableDefine.getEntityNumber(),
        		StringUtils.join(selectFields.toArray(), ","), new QFilter[] {filter});
    	
    	return sourceBillObjs;	
    }

    /**
     * Uses the same field selection as loadSourceBillByID but filters on the bill number. Every
     * bill sharing that number is returned and merged into one seq map.
     */
    private static DynamicObject[] loadSourceBill(TableDefine srcTableDefine, String srcBillNo) {
    	BillEntityType sourceMainType = (BillEntityType)EntityMetadataCache.getDataEntityType(srcTableDefine.getEntityNumber());
    	// 选择字段是id和billNo，因此只Load需要的字段
    	// 源单仅需要保存的单据ID和源单编号，以及源单分录上的行ID和行号，不需要仓库等维度信息
    	Set<String> selectFields = new HashSet<>();
    	selectFields.add("id");
    	selectFields.add(sourceMainType.getBillNo());
    	selectFields.add(srcTableDefine.getEntityKey() + "." + "id"); // 显式指定分录
    	selectFields.add(srcTableDefine.getEntityKey() + "." + "seq");
    	// The filter field is the bill-number field name taken from the source bill's metadata.
    	QFilter filter = new QFilter(sourceMainType.getBillNo(), "=", srcBillNo);
    	DynamicObject[] sourceBillObjs = BusinessDataServiceHelper.load(srcTableDefine.getEntityNumber(),
    			StringUtils.join(selectFields.toArray(), ","), new QFilter[] { filter });
    	return sourceBillObjs;
    }

    /**
     * Adds, in memory only, one link row for each unlinked target row whose source row number
     * matches. Persisting them is left to the caller's save.
     */
    private static void createLinkEntity(TableDefine targetTableDefine, DynamicObject targetBillObj,
    		TableDefine srcTableDefine, DynamicObject[] sourceBillObjs, String srcRowSeqFld) {
    	// 记录了源单上行内码和源单ID信息
    	Map<Integer/*Row序号*/, Object[] /*源单ID、源单分录ID*/> srcRowIds = new HashMap<>();
    	// Builds the same seq-to-IDs map as fixRowLinkDB; across several source bills, a later
    	// bill's row replaces an earlier one with the same seq.
    	for (DynamicObject srcObj : sourceBillObjs) {
    		DynamicObjectCollection srcRows = srcObj.getDynamicObjectCollection(srcTableDefine.getEntityKey());
    		for (DynamicObject srcRow : srcRows) {
    			Integer srcRowSeq = srcRow.getInt("seq");
    			Object[] srcRowId = new Object[] { srcObj.getPkValue(), srcRow.getPkValue() }; 
    			srcRowIds.put(srcRowSeq, srcRowId);
    		}
    	}
    	
    	// This is the source entry table ID, because srcTableDefine was loaded for the entry key;
    	// it goes into every new link row.
    	Long srcTableId = srcTableDefine.getTableId();
    	String lkEntryKey = targetTableDefine.getEntityKey() + "_lk";
    	DynamicObjectCollection targetRows = targetBillObj.getDynamicObjectCollection(targetTableDefine.getEntityKey());
    	for (DynamicObject targetRow : targetRows) {
    		DynamicObjectCollection linkRows = targetRow.getDynamicObjectCollection(lkEntryKey);
    		if (!linkRows.isEmpty()) {
    			// 已经有了关联
    			continue;
    		}
    		
    		// Targets whose row-number field has no matching source seq get no link row.
    		Integer srcRowSeq = targetRow.getInt(srcRowSeqFld);
    		if (srcRowIds.containsKey(srcRowSeq)) {
    			Object[] srcRowId = srcRowIds.get(srcRowSeq);
    			
    			// The new row takes the type of the existing link collection and is added before
    			// its fields are set. Its field names are the link entry key plus _stableid,
    			// _sbillid and _sid.
    			DynamicObject linkRow = new DynamicObject(linkRows.getDynamicObjectType());
    			linkRows.add(linkRow);
    			// link关联信息按照 botp的link关联规则，自加字段如下：
    			// 源单表ID
    			// 源单单据ID
    			// 源单分录ID
				linkRow.set(lkEntryKey + "_stableid", srcTableId);
				linkRow.set(lkEntryKey + "_sbillid", srcRowId[0]);
				linkRow.set(lkEntryKey + "_sid", srcRowId[1]);
    		}
    	}
    }
    
    /**
	 * @Description: 批量修复botp行级关联关系
	 * @param targetEntityNumber 下游单据标识
	 * @param targetEntryKey 下游单据分录标识
	 * @param srcEntityNumber 源单单据标识
	 * @param srcEntryKey 源单分录标识
	 * @param linkList 关联数据（sbillid、sbillentryid、tbillid、tbillentryid、tseq）
	 * @return: void
	 */
    public static void batchFixRowLinkDB(String targetEntityNumber, String targetEntryKey,
    		String srcEntityNumber, String srcEntryKey, List<Map<String, Object>> linkList) {
    	// Works from caller-supplied ID maps instead of loading bills, so there is no seq matching
    	// and no look at the target's loaded link collections. Duplicates are avoided only by the
    	// key set and the existence queries.
    	if (StringUtils.isBlank(targetEntityNumber) || StringUtils.isBlank(targetEntryKey)) {
    		return;
    	}
    	if (StringUtils.isBlank(srcEntityNumber) || StringUtils.isBlank(srcEntryKey)) {
    		return;
    	}
    	// A null or empty list ends the call before any metadata is loaded.
    	if (isNullList(linkList)) {
    		return;
    	}

    	TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(targetEntityNumber, targetEntryKey);
    	TableDefine srcTableDefine = EntityMetadataCache.loadTableDefine(srcEntityNumber, srcEntryKey);
    	
		String targetTcTable = getTcTable(targetEntityNumber);
		String targetLinkTable = getLinkTable(targetTableDefine, targetEntityNumber);
		Long targetEntryTableID = targetTableDefine.getTableId();
		Long srcEntryTableID = srcTableDefine.getTableId(); 
		Long targetTableID = EntityMetadataCache.loadMainTableDefine(targetEntityNumber).getTableId();
		Long srcTableID = EntityMetadataCache.loadMainTableDefine(srcEntityNumber).getTableId();
    	
    	ORM orm = ORM.create();
    	
    	Set<String> executeSet = new HashSet<>(16); // 记录处理过的botp关联
    	String keyString = null;
    	List<Object[]> paramList1 = new ArrayList<>(16);  //t_botp_billtracker
    	List<Object[]> paramList2 = new ArrayList<>(16);  //lk_botp 
    	List<Object[]> paramList3 = new ArrayList<>(16);  //t_botp_tracker 
    	
    	// Entries are processed in list order. An entry with any null or zero ID, or a tseq of 0,
    	// is skipped, and the rest are still processed.
    	for (int i = 0; i < linkList.size(); i++) {
			Map<String, Object> linkMap = linkList.get(i);
			Long sbillid = getLongFromMap(linkMap, "sbillid");
			Long sbillentryid = getLongFromMap(linkMap, "sbillentryid");
			Long tbillid = getLongFromMap(linkMap, "tbillid");
			Long tbillentryid = getLongFromMap(linkMap, "tbillentryid");
			// When present, tseq must be an Integer in the map, because getIntFromMap casts it
			// directly; an absent tseq becomes 0 and drops the entry.
			int tseq = getIntFromMap(linkMap, "tseq");
			if (isNullLong(sbillid) || isNullLong(sbillentryid) || isNullLong(tbillid)
					|| isNullLong(tbillentryid) || isNullInt(tseq)) {
				continue;
			}
			
			//botp_billtracker 
			keyString = getKeySting("1",sbillid,tbillid,"","");
			// Uses the same key scheme as fixRowLinkDB, so entries sharing one bill pair queue a
			// single billtracker row.
			if (executeSet.add(keyString)) {
				addBilltrackerData(srcTableID, sbillid,targetTableID, tbillid, orm, paramList1);  	    				
			}

			//lk_botp 
			keyString = getKeySting("2",sbillid,tbillid,sbillentryid,tbillentryid);
			if (executeSet.add(keyString)) {  
				if(!isNullString(targetLinkTable)){
					addLinkTableData(targetLinkTable,srcEntryTableID,sbillid,sbillentryid,tbillentryid,tseq,paramList2);
				}	    				
			}
			
			//t_botp_tracker
			keyString = getKeySting("3",sbillid,tbillid,sbillentryid,tbillentryid);
			if (executeSet.add(keyString)) {  
				if(!isNullString(targetTcTable)){
                   addTcTableData(targetTcTable, srcEntryTableID, sbillid, sbillentryid, targetEntryTableID, tbillid,
                           tbillentryid, paramList3);
				}
				
			}
		}
    	
    	//以下为批量导入数据库 
    	//t_botp_billtracker 
    	if (!paramList1.isEmpty()) {
    		// Inserts follow the same order and transaction handling as in fixRowLinkDB.
    		insertBilltrackerData(paramList1);
        }
    	
    	//lk_botp 
    	if (!paramList2.isEmpty()) {
    		insertLinkTableData(targetLinkTable,paramList2);
        }
    	
    	//t_botp_tracker 
    	if (!paramList3.isEmpty()) {
    		insertTcTableData(targetTcTable,paramList3);
        }
    }

    /**
     * Treats zero like null, so 0 stands for a missing ID throughout this class.
     */
    private static boolean isNullLong(Long obj) {
		return obj == null || obj.equals(0l);
	}

	/**
	 * Zero is the only missing marker for a primitive, so a tseq of 0 is handled as missing.
	 */
	private static boolean isNullInt(int obj) {
		return obj == 0;
	}

	/**
	 * Null and the empty string both count as no table name.
	 */
	private static boolean isNullString(String obj){
        return obj == null || "".equals(obj);
    }
	
	/**
	 * Uses a raw List type, so it accepts lists of any element type.
	 */
	private static boolean isNullList(List obj) {
		return obj == null || obj.isEmpty();
	}
	
	/**
	 * Reads the value through toString, so Long, Integer or numeric String values all work. An
	 * absent key gives 0, which isNullLong treats as missing, and a non-numeric string throws
	 * NumberFormatException.
	 */
	private static Long getLongFromMap(Map<String, Object> aMap, String keyField) {
		Object id = aMap.get(keyField);
		return id == null ? 0l: Long.parseLong(id.toString());
	}
	
	/**
	 * The cast unboxes only an Integer; an absent key gives 0.
	 */
	private static int getIntFromMap(Map<String, Object> aMap, String keyField) {
		Object id = aMap.get(keyField);
		return id == null ? 0: (int)id;
	}
}
