/*
 * Describes a form field added at run time. Subclasses supply both the design-time field and its
 * run-time property. They also bind the control to a form view and register the property on an
 * entry type.
 */
package kd.bd.mpdm.common.page;

import kd.bos.entity.EntryType;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * 运行时动态添加的表单字段：字段标识、显示名称、所属分录（表头字段为空）
 */
public abstract class FieldElement {

	protected String name;

	protected String displayName;

	protected String parentName;

	/**
	 * parentName is left null, which marks a header field rather than an entry field.
	 */
	public FieldElement(String name, String displayName) {
		this(name, displayName, null);
	}

	public FieldElement(String name, String displayName, String parentName) {
		this.name = name;
		this.displayName = displayName;
		this.parentName = parentName;
	}

	/**
	 * 设计时字段
	 */
	protected abstract Object _getField();

	/**
	 * 运行时属性
	 */
	protected abstract FieldProp _getProperty();

	/**
	 * 绑定到表单的运行时控件
	 */
	public abstract Control getControl(IFormView view);

	/**
	 * 把属性注册到分录
	 */
	public abstract void registerEntryProp(EntryType entryType);
}
