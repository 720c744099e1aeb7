// Stand-in for the Kingdee platform's IFormView: an open form.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
	IDataModel getModel();

	Control getControl(String key);

	Control getFlexControl(String key, int row);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void showForm(FormShowParameter parameter);

	void showTipNotification(String message);

	void updateControlMetadata(String key, Map<String, Object> meta);

	void updateView(String key);

	void updateView(String key, int row);
}
