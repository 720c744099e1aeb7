// Stand-in for the Kingdee platform's IDataEntityType.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
	String getName();

	String getAlias();

	String getDBRouteKey();

	IDataEntityType getParent();

	DataEntityPropertyCollection getProperties();
}
