// Stand-in for the Kingdee platform's BeforeOperationArgs: the bills of an operation, which a plug-in may cancel.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs {
	public boolean cancel;
	private final DynamicObject[] dataEntities;
	private final List<ExtendedDataEntity> validExtDataEntities = new ArrayList<>();
	private String cancelMessage;

	public BeforeOperationArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
		for (DynamicObject obj : dataEntities) {
			validExtDataEntities.add(new ExtendedDataEntity(obj));
		}
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public List<ExtendedDataEntity> getValidExtDataEntities() {
		return validExtDataEntities;
	}

	public String getCancelMessage() {
		return cancelMessage;
	}

	public void setCancelMessage(String cancelMessage) {
		this.cancelMessage = cancelMessage;
	}
}
