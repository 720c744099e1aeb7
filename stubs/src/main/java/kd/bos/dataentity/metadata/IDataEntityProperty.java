// Stand-in for the Kingdee platform's IDataEntityProperty.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	String getName();

	String getAlias();

	LocaleString getDisplayName();

	int getOrdinal();

	IDataEntityType getParent();
}
