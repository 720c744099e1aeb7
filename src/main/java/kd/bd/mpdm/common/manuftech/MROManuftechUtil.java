/*
 * Returns a localized message that blocks the operation when the group row matching processgroupid
 * has status D or E, otherwise an empty string.
 */
package kd.bd.mpdm.common.manuftech;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

public class MROManuftechUtil {

	public static String checkGroupStatus(DynamicObjectCollection groEntryEntity,String processgroupid) {
		String result="";
		//存在一个取消或者保留状态不允许
		int size = groEntryEntity.size();
		for(int i=0;i<size;i++) {
			DynamicObject object = groEntryEntity.get(i);
			if(object!=null) {
				DynamicObject group = object.getDynamicObject("groprocessgroup");
				String groupstatus=object.getString("grogroupstatus");
				// Rows that are null or lack a group or status are skipped; the first matching row
				// decides, and other statuses return an empty string at once.
				if(null!=group && null!=groupstatus && processgroupid.equals(group.getString("id"))) {
					if("D".equals(groupstatus)) result=ResManager.loadKDString("工序组状态为取消，不允许操作。", "MROManuftechUtil_2","bd-mpdm-common");
					if("E".equals(groupstatus)) result=ResManager.loadKDString("工序组状态为保留，不允许操作。", "MROManuftechUtil_3","bd-mpdm-common");
					return result;
				}
			}
		}
		return result;
	}

}
