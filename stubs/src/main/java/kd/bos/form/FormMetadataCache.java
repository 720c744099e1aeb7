// Stand-in for the Kingdee platform's FormMetadataCache: the form's entity is read from the store's form records
// `bos_formmeta` {number: form id, entityid: entity number}; a form without a record has no config (null).
package kd.bos.form;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public class FormMetadataCache {

	public static FormConfig getFormConfig(String formId) {
		List<DynamicObject> forms = ORMImpl.load("bos_formmeta", new QFilter[] { new QFilter("number", "=", formId) }, null);
		return forms.isEmpty() ? null : new FormConfig(forms.get(0).getString("entityid"));
	}
}
