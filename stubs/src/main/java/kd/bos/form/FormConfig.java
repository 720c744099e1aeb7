// Stand-in for the Kingdee platform's FormConfig: the configuration of a form, here only the entity it edits.
package kd.bos.form;

public class FormConfig {
	private final String entityTypeId;

	public FormConfig(String entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	public String getEntityTypeId() {
		return entityTypeId;
	}
}
