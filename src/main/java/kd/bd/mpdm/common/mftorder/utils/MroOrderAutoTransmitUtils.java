/*
 * Drives maintenance orders (the pom_mroorder entity) that belong to a set of projects through
 * their operation chain in bulk. Each public entry point loads the orders whose tree entries
 * reference the projects and sorts their ids into sets by bill status and entry statuses. It then
 * calls the batch executor once per stage. Ids that succeed at one stage are added to the next
 * stage's set, so one call can move an order several steps. Failures from every stage go into one
 * shared StringBuilder, which is returned cut to 255 characters.
 */
package kd.bd.mpdm.common.mftorder.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

public class MroOrderAutoTransmitUtils {
	
	  /**
	   * Shared logger that records batch progress, timings and the collected error text.
	   */
	  private static final Log logger= LogFactory.getLog(MroOrderAutoTransmitUtils.class);
	  /**
	   * Entity number passed to every load and operation call in the public entry points.
	   */
	  private static String POM_MROORDER = "pom_mroorder";
	  /**
	   * Maps each operation key to its localized label for the failure message; an opkey with no
	   * entry formats as "null".
	   */
	  private static Map<String,String>opKeyMap = new HashMap<String,String>(8);

	  /**
	   * Maximum number of ids sent to one executeOperate call.
	   */
	  private static final int BATCHSAVECOUNT = 100;
	  static{
	   // Filled once at class load, before any method can format an error.
	   opKeyMap.put("submit", ResManager.loadKDString("提交", "MroOrderAutoTransmitUtils_0", "bd-mpdm-common", new Object[0]));
	    opKeyMap.put("audit",ResManager.loadKDString("审核", "MroOrderAutoTransmitUtils_1", "bd-mpdm-common", new Object[0]));
	    opKeyMap.put("transmit",ResManager.loadKDString("下达", "MroOrderAutoTransmitUtils_2", "bd-mpdm-common", new Object[0]));
	    opKeyMap.put("multransmit",ResManager.loadKDString("重下达", "MroOrderAutoTransmitUtils_4", "bd-mpdm-common", new Object[0]));
	    opKeyMap.put("beginwork",ResManager.loadKDString("开工", "MroOrderAutoTransmitUtils_5", "bd-mpdm-common", new Object[0]));
	    opKeyMap.put("endwork",ResManager.loadKDString("完工", "MroOrderAutoTransmitUtils_6", "bd-mpdm-common", new Object[0]));
	    opKeyMap.put("invalid",ResManager.loadKDString("作废", "MroOrderAutoTransmitUtils_7", "bd-mpdm-common", new Object[0]));
	    opKeyMap.put("cancel",ResManager.loadKDString("取消", "MroOrderAutoTransmitUtils_8", "bd-mpdm-common", new Object[0]));
	  }
	
	/**
	 * 项目启动自动下达项目相关工单
	 * @param projectIdSet
	 * @return 错误信息，最多255个字符
	 */
	public  static String autoTransmit(Set<Long> projectIdSet) {
		
		// Selects every order that has at least one tree entry whose project is in the given set.
		QFilter qf = new QFilter("treeentryentity.project", "in", projectIdSet);
		// Only the header and entry fields read below are loaded.
		String sql = "id,billno,billstatus,treeentryentity.planstatus,treeentryentity.id,treeentryentity.taskstatus,treeentryentity.bizstatus";
		DynamicObject[] load = BusinessDataServiceHelper.load(POM_MROORDER, sql, new QFilter[] { qf });

		// Sets are sized to the number of loaded orders, since each can hold at most that many
		// ids.
		Set<Long> saveMroOrder = new HashSet<Long>(load.length);
		Set<Long> submitMroOrder = new HashSet<Long>(load.length);
		Set<Long> auditMroOrder = new HashSet<Long>(load.length);
		// Bill number per order id, used only to name failed orders in the error text.
		Map<Long,String> orderNameMap = new HashMap<Long,String>(load.length);

		// Status "A" orders go to submit, "B" orders to audit and "C" orders to transmit; other
		// statuses are skipped.
		for (DynamicObject mroOrder : load) {
			
			String billstatus = mroOrder.getString("billstatus");

			
				if ("A".equals(billstatus)) {
					saveMroOrder.add(mroOrder.getLong("id"));
					orderNameMap.put(mroOrder.getLong("id"), mroOrder.getString("billno"));
				} else if ("B".equals(billstatus)) {
					submitMroOrder.add((mroOrder.getLong("id")));
					orderNameMap.put(mroOrder.getLong("id"), mroOrder.getString("billno"));
				} else if ("C".equals(billstatus)) {
					// A "C" order is queued once any of its entries has neither planstatus nor
					// bizstatus equal to "C"; the set removes duplicates.
					DynamicObjectCollection treeentryentity = mroOrder.getDynamicObjectCollection("treeentryentity");
					for (DynamicObject row : treeentryentity) {
						String planstatus = row.getString("planstatus");
						String bizstatus = row.getString("bizstatus");
						if (!"C".equals(planstatus) && !"C".equals(bizstatus)) {
							auditMroOrder.add(mroOrder.getLong("id"));
							orderNameMap.put(mroOrder.getLong("id"), mroOrder.getString("billno"));
						}
					}
				}

		}

		 // Shared across all three stages so every failure is reported together.
		 StringBuilder error = new StringBuilder();
		 // Submit runs first and adds its successes to submitMroOrder, so those orders are also
		 // audited below.
		 if (saveMroOrder != null && !saveMroOrder.isEmpty()) {
		      autoAuditMroOrder(saveMroOrder, orderNameMap, submitMroOrder, error, "submit", POM_MROORDER);
		    }

		    // Audit successes join auditMroOrder and are transmitted in the next step, so the
		    // order of these calls matters.
		    if (submitMroOrder != null && !submitMroOrder.isEmpty()) {
		      autoAuditMroOrder(submitMroOrder, orderNameMap, auditMroOrder, error, "audit", POM_MROORDER);
		    }

		    //下达工单不需要处理下一张已下达的数据，直接传null
		    if (auditMroOrder != null && !auditMroOrder.isEmpty())
		      autoAuditMroOrder(auditMroOrder, orderNameMap, null, error, "transmit", POM_MROORDER);
		 logger.info("autotransmit------errorinfo---");
		 logger.info(error.toString());
		 // For example, 300 characters of errors return only the first 255.
		 if(error.toString().length()>255) {
			 return error.toString().substring(0, 255);
		 }
		 return error.toString();
	}

	
	
	
	/**
	 * 项目取消工单
	 * @param projectIdSet
	 * @return 错误信息，最多255个字符
	 */
	public static String autoCancel(Set<Long> projectIdSet) {
		
		// Same project filter and field list as autoTransmit.
		QFilter qf = new QFilter("treeentryentity.project", "in", projectIdSet);
		String sql = "id,billno,billstatus,treeentryentity.planstatus,treeentryentity.id,treeentryentity.taskstatus,treeentryentity.bizstatus";
		DynamicObject[] load = BusinessDataServiceHelper.load(POM_MROORDER, sql, new QFilter[] { qf });

		// Entries whose taskstatus is "C", "E" or "J" do not make an order cancellable.
		Set<String> taskStatusSet = Sets.newHashSet(
				new String[] { "C", "E", "J" }				
				);
		
		// Orders in status "A" or "B" are invalidated rather than cancelled.
		Set<Long> saveAndSubmitMroOrder = new HashSet<Long>(load.length);
		// Status "C" orders with at least one entry whose taskstatus is outside taskStatusSet.
		Set<Long> unendMroOrder = new HashSet<Long>(load.length);
		Map<Long,String> orderNameMap = new HashMap<Long,String>(load.length);

		for (DynamicObject mroOrder : load) {
			
			String billstatus = mroOrder.getString("billstatus");
			
			if("A".equals(billstatus) || "B".equals(billstatus)) {
				saveAndSubmitMroOrder.add(mroOrder.getLong("id"));
				orderNameMap.put(mroOrder.getLong("id"), mroOrder.getString("billno"));
				continue;
			}else if("C".equals(billstatus)) {
				// Orders in any other status are ignored.
				DynamicObjectCollection treeentryentity = mroOrder.getDynamicObjectCollection("treeentryentity");
				for (DynamicObject row : treeentryentity) {
					String taskstatus = row.getString("taskstatus");
					if (!taskStatusSet.contains(taskstatus)) {
						unendMroOrder.add(mroOrder.getLong("id"));
						orderNameMap.put(mroOrder.getLong("id"), mroOrder.getString("billno"));
					}
				}
			}
		}
		 // No chaining here: both steps call exectOpMroOrder, which ignores the ids that succeed.
		 StringBuilder error = new StringBuilder();
		 if(!saveAndSubmitMroOrder.isEmpty()) {
			 exectOpMroOrder(saveAndSubmitMroOrder, orderNameMap, error, "invalid", POM_MROORDER);			 
		 }
		 
		 if(!unendMroOrder.isEmpty()) {
			 exectOpMroOrder(unendMroOrder, orderNameMap, error, "cancel", POM_MROORDER);

		 }
		 
		 // Same 255-character limit as the other entry points.
		 if(error.toString().length()>255) {
			 return error.toString().substring(0, 255);
		 }
		 return error.toString();
	}

	
	/**
	 * 自动完工
	 * @param projectIdSet
	 * @return 错误信息，最多255个字符
	 */
	public  static String autoEndWork(Set<Long> projectIdSet) {
		
		QFilter qf = new QFilter("treeentryentity.project", "in", projectIdSet);
		
		// Narrows the load to one fixed order type id.
		qf.and(new QFilter("mroordertypeid", "=", 1549849460861874176L));
		String sql = "id,billno,billstatus,treeentryentity.planstatus,treeentryentity.id,treeentryentity.taskstatus,treeentryentity.bizstatus";
		DynamicObject[] load = BusinessDataServiceHelper.load(POM_MROORDER, sql, new QFilter[] { qf });
		
		Set<Long> saveMroOrder = new HashSet<Long>(load.length);//暂存
		Set<Long> submitMroOrder = new HashSet<Long>(load.length);//提交后
		Set<Long> auditNoTransmitMroOrder = new HashSet<Long>(load.length);//审核后，未下达
		Set<Long> auditNoBeginWorkMroOrder = new HashSet<Long>(load.length);//下达后，未开工
		Set<Long> auditBeginWorkMroOrder = new HashSet<Long>(load.length);//开工后，未完工
		Set<Long> auditHoldMroOrder = new HashSet<Long>(load.length);//挂起
		Map<Long,String> orderNameMap = new HashMap<Long,String>(load.length);//工单编号
		// Each entry of a "C" order is checked against the four rules below in turn, and the first
		// match files the order id; entries of one order can match different rules, so that order
		// can sit in several sets.
		DynamicObjectCollection treeentryentity; 
		for (DynamicObject mroOrder : load) {
			String billstatus = mroOrder.getString("billstatus");
			if("A".equals(billstatus)) {
				saveMroOrder.add((mroOrder.getLong("id")));
			}else if("B".equals(billstatus)) {
				submitMroOrder.add((mroOrder.getLong("id")));
			}else if("C".equals(billstatus)) {
				treeentryentity = mroOrder.getDynamicObjectCollection("treeentryentity");
				for (DynamicObject row : treeentryentity) {
					String planstatus = row.getString("planstatus");
					String taskstatus = row.getString("taskstatus");
					String bizstatus = row.getString("bizstatus");
					
					// Entry not yet transmitted: neither planstatus nor bizstatus is "C".
					if(!"C".equals(planstatus) && !"C".equals(bizstatus)) {
						auditNoTransmitMroOrder.add(mroOrder.getLong("id"));
						continue;
					}
					
					// Transmitted entry whose taskstatus is "A" or "G" is ready to begin work.
					if("C".equals(planstatus) && ("A".equals(taskstatus) || "G".equals(taskstatus)) && !"C".equals(bizstatus)) {
						auditNoBeginWorkMroOrder.add(mroOrder.getLong("id"));
						continue;
					}
					
					// Transmitted entry with taskstatus "B" is ready to end work.
					if("C".equals(planstatus) && "B".equals(taskstatus) && !"C".equals(bizstatus)) {
						auditBeginWorkMroOrder.add(mroOrder.getLong("id"));
						continue;
					}
					// Transmitted entry with taskstatus "H" is re-transmitted by multransmit.
					if("C".equals(planstatus) && "H".equals(taskstatus) && !"C".equals(bizstatus)) {
						auditHoldMroOrder.add(mroOrder.getLong("id"));
						continue;
					}
				}
			}
			// Unlike autoTransmit, every loaded order gets a name entry, whatever its status.
			orderNameMap.put(mroOrder.getLong("id"), mroOrder.getString("billno"));
		}
		
		 // Stages run in a fixed order: submit, audit, transmit, multransmit, beginwork, endwork.
		 // Each stage feeds its successes into the next stage's set.
		 StringBuilder error = new StringBuilder();
		 if (saveMroOrder != null && !saveMroOrder.isEmpty()) {
		      autoAuditMroOrder(saveMroOrder, orderNameMap, submitMroOrder, error, "submit", POM_MROORDER);
		    }

		    if (submitMroOrder != null && !submitMroOrder.isEmpty()) {
		      autoAuditMroOrder(submitMroOrder, orderNameMap, auditNoTransmitMroOrder, error, "audit", POM_MROORDER);
		    }

		    // Both transmit and multransmit feed auditNoBeginWorkMroOrder, so both must run before
		    // beginwork.
		    if (auditNoTransmitMroOrder != null && !auditNoTransmitMroOrder.isEmpty()) {
		      autoAuditMroOrder(auditNoTransmitMroOrder, orderNameMap, auditNoBeginWorkMroOrder, error, "transmit", POM_MROORDER);
		    }
		    
		    if (auditHoldMroOrder != null && !auditHoldMroOrder.isEmpty()) {
		        autoAuditMroOrder(auditHoldMroOrder, orderNameMap, auditNoBeginWorkMroOrder, error, "multransmit", POM_MROORDER);
		      }

		    // Begin-work successes join auditBeginWorkMroOrder and are ended in the last step.
		    if (auditNoBeginWorkMroOrder != null && !auditNoBeginWorkMroOrder.isEmpty())
		      autoAuditMroOrder(auditNoBeginWorkMroOrder, orderNameMap, auditBeginWorkMroOrder, error, "beginwork", POM_MROORDER);
		    
		    //完工不需要处理下一张已下达的数据，直接传null
		    if (auditBeginWorkMroOrder != null && !auditBeginWorkMroOrder.isEmpty()) {
			      autoAuditMroOrder(auditBeginWorkMroOrder, orderNameMap, null, error, "endwork", POM_MROORDER);
		    }
		    
		 logger.info("autoEndWork------errorinfo---");
		 logger.info(error.toString());
		 if(error.toString().length()>255) {
			 return error.toString().substring(0, 255);
		 }
		 return error.toString();
	}
	
	
	/**
	   * 生成标准操作选项参数
	   * 
	   * @return 操作选项
	   */
	  public static OperateOption getOperateOption() {
	    // A new option set is built for each batch, with the warning, interaction, validation and
	    // workflow variables fixed as shown.
	    OperateOption saveOption = OperateOption.create();
	    saveOption.setVariableValue("ignorewarn", String.valueOf(true));
	    saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
	    saveOption.setVariableValue("strictvalidation", String.valueOf(false));
	    saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
	    saveOption.setVariableValue("WF", "false");
	    return saveOption;
	  }

	  
	  //汇总操作结果中的提示与校验错误信息
	  private static String getErrDetail(OperationResult optResult) {
		    // Joins the result's top message and each error or validation message with no
		    // separator, removing every "()" and "</br>" from each.
		    StringBuilder errDetail = new StringBuilder();
		    if (optResult.getMessage() != null) {
		      errDetail.append(optResult.getMessage().replaceAll("\\(\\)", "").replaceAll("</br>", ""));
		    }
		    for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
		      errDetail.append(errInfo.getMessage().replaceAll("\\(\\)", "").replaceAll("</br>", ""));
		    }
		    return errDetail.toString();
		  }
	  
	  
	  
	  /**
	   * Runs opkey on the first set and, when the third argument is not null, adds each id that
	   * succeeded to it, chaining one stage into the next.
	   */
	  public static void autoAuditMroOrder(Set<Long> submitMroOrder, Map<Long, String> orderNameMap, Set<Long> auditMroOrder, StringBuilder error, String opkey, String entityNum)
	  {
	    List<Object> auditSuccessPkIds = batchExecuteMroOrder(submitMroOrder, orderNameMap, error, opkey, entityNum);
	    // Success ids come back as Object; NumberUtils.toLong turns an unparseable value into 0.
	    if (auditMroOrder != null)
	      for (Object spid : auditSuccessPkIds)
	        auditMroOrder.add(Long.valueOf(NumberUtils.toLong(spid.toString())));
	  }

	  /**
	   * Runs opkey on the given ids and drops the success list, for operations that end the chain.
	   */
	  public static void exectOpMroOrder(Set<Long> submitMroOrder, Map<Long, String> orderNameMap, StringBuilder error, String opkey, String entityNum)
	  {
	    batchExecuteMroOrder(submitMroOrder, orderNameMap, error, opkey, entityNum);
	  }
	/**
	 * 按每批100张分批执行工单操作，失败信息追加到error
	 * @param executeIdSet
	 * @param orderNameMap
	 * @param error
	 * @param opkey
	 * @param entityNum
	 * @return 执行成功的工单id
	 */
	 public static List<Object> batchExecuteMroOrder(Set<Long> executeIdSet,Map<Long, String> orderNameMap, StringBuilder error, String opkey, String entityNum) {
		    // Copies the set into a list so it can be cut into index ranges.
		    List<Long> executeIdList = new ArrayList<Long>(executeIdSet);
		    int allSize = executeIdList.size();
		    // Ceiling division: 250 ids give 2 full batches plus one for the remainder, so times
		    // is 3; an empty set gives 0 and the method returns an empty list.
		    int times = allSize / BATCHSAVECOUNT;
		    if (allSize%BATCHSAVECOUNT > 0) {
		      times++;
		    }
		    List<Long>subList = null;
		    long startdate = System.currentTimeMillis();
		    logger.info("batchExecuteMroOrder begin execute operation datas:times = " + times + ",opkey="
		        + opkey + ",entityNum=" + entityNum + ",allSize=" + allSize);
		   
		    // Collects success ids from all batches in batch order.
		    List<Object> returnAllList = new ArrayList<Object>(allSize);
		    
		    // Batches are numbered from 1, so batch i covers indexes 100*(i-1) up to 100*i, except
		    // the last one.
		    for (int i = 1; i <= times; i++) {
		      if (i < times) {
		        subList=executeIdList.subList(BATCHSAVECOUNT * (i - 1), BATCHSAVECOUNT * i);
		      } else {
		    	  // The last batch stops at allSize; with 250 ids it covers indexes 200 to 249.
		    	  subList=executeIdList.subList(BATCHSAVECOUNT * (i - 1), allSize);
		      }
		      logger.info("batchExecuteMroOrder execute datas:current  step times = " + i + ",alltimes = " + times);
		      OperateOption executeOption = getOperateOption();
		      // Each batch is a separate operation call, so a failing batch does not stop the
		      // batches after it.
		      OperationResult executeResult = OperationServiceHelper
		          .executeOperate(opkey, entityNum, subList.toArray(), executeOption);
		      List<Object> executeSuccessPkIds = executeResult.getSuccessPkIds();
		      // Fewer successes than ids means at least one order in this batch failed.
		      if (executeSuccessPkIds.size() < subList.size()) {
		        List<String> errorName = new ArrayList<String>(subList.size() - executeSuccessPkIds.size());
		        for (int j = 0; j < subList.size(); j++) {
		          Long orderID = subList.get(j);
		          // A failed id is one missing from the success list; ids with no bill number in
		          // orderNameMap are left out of the message.
		          if (!executeSuccessPkIds.contains(orderID)) {
		            if (orderNameMap.containsKey(orderID)) {
		              errorName.add(orderNameMap.get(orderID));
		            }
		          }
		        }
		       
		        // Writes one message per failing batch: the operation label, the failed bill
		        // numbers joined by "、", and the detail from getErrDetail.
		        error.append(String.format(
		        		ResManager.loadKDString("%1$s工单%2$s失败：%3$s", "MroOrderAutoTransmitUtils_3", "bd-mpdm-common", new Object[0]),
		            opKeyMap.get(opkey), String.join("、", errorName),getErrDetail(executeResult)));
		      }
		      // Successes are kept even from batches that also had failures.
		      returnAllList.addAll(executeSuccessPkIds);
		    }
		    long enddate = System.currentTimeMillis() - startdate;
		    logger.info("batchExecuteMroOrder end save orders,cost:" + enddate + "ms");
		    // The caller uses these ids to fill the next stage's set.
		    return returnAllList;
	 }

}
