// Stand-in for the Kingdee platform's ConvertMetaServiceHelper: table defines, the same as EntityMetadataCache's;
// the link set of an entity is data in the store: "botp_linkset" {entitynumber, trackertable, items [{linkentitykey,
// tablename}]} (none stored: an empty link set).
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.impl.ORMImpl;

public class ConvertMetaServiceHelper {

	public static TableDefine loadTableDefine(String entity, String entryKey) {
		return EntityMetadataCache.loadTableDefine(entity, entryKey);
	}

	public static LinkSetElement loadLinkSet(String entity) {
		LinkSetElement linkSet = new LinkSetElement();
		for (DynamicObject stored : ORMImpl.loadAll("botp_linkset")) {
			if (entity.equals(stored.getString("entitynumber"))) {
				linkSet.setTrackerTable(stored.getString("trackertable"));
				for (DynamicObject item : stored.getDynamicObjectCollection("items")) {
					linkSet.getItems().add(new LinkSetItemElement(item.getString("linkentitykey"), item.getString("tablename")));
				}
			}
		}
		return linkSet;
	}
}
