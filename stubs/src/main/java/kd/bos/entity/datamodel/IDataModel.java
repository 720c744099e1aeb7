// Stand-in for the Kingdee platform's IDataModel: the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {
	void beginInit();

	void endInit();

	DynamicObject getDataEntity();

	DynamicObjectType getDataEntityType();

	DynamicObjectCollection getEntryEntity(String key);

	int getEntryRowCount(String key);

	DynamicObject getEntryRowEntity(String key, int row);

	Object getValue(String key);

	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	void setDataChanged(boolean changed);
}
