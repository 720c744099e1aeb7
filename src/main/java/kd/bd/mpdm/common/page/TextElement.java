/*
 * Builds a text field for a page assembled at runtime: the metadata field, the TextProp registered
 * on an entry type, and a TextEdit control bound to a form view. It also acts as a click source.
 * Listeners from either add method share one list. click() runs every beforeClick handler, then
 * every click handler unless the event was cancelled. Each listener call is wrapped in a trace
 * span named after the listener class and method.
 */
package kd.bd.mpdm.common.page;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;

public class TextElement extends FieldElement implements ISuportClick {

    private final static String SPAN_TYPE_PLUGIN = "plugin";
    /**
     * Filled by both addButtonClickListener and addClickListener in the order added, with no
     * duplicate check, so a listener added twice runs twice.
     */
    protected List<ClickListener> buttonClickListeners;


    public TextElement(String name, String displayName) {
        super(name, displayName);
        this.buttonClickListeners = new ArrayList<>();
    }

    public TextElement(String name, String displayName, String parentName) {
        super(name, displayName, parentName);
        this.buttonClickListeners = new ArrayList<>();
    }

    public void addButtonClickListener(ClickListener listener) {
        this.buttonClickListeners.add(listener);
    }

    @Override
    protected TextField _getField() {
        TextField field = new TextField();
        // 文本
        field.setEditStyle(1);
        _updateField(field);
        return field;
    }

    private void _updateField(TextField field) {
        field.setId(this.name);
        field.setKey(this.name);
        // Any length from 0 to 1000 is accepted, so an empty value passes the length rule.
        field.setMinLength(0);
        field.setMaxLength(1000);
    }

    @Override
    protected TextProp _getProperty() {
        TextProp prop = new TextProp();
        _updateProp(prop);
        return prop;
    }

    /**
     * 得到control
     */
    @Override
    public Control getControl(IFormView view) {
        TextEdit control = new TextEdit();
        control.setKey(this.name);
        // The parent name serves as both entry key and entry control key, tying the control to the
        // entry that registerEntryProp fills.
        control.setEntryKey(this.parentName);
        control.setEntryControlKey(this.parentName);
        control.setView(view);
        control.setModel(view.getModel());
        return control;
    }

    @Override
    public void registerEntryProp(EntryType entryType) {
        // A new property is built on each call, so each entry type gets its own instance.
        TextProp textProp = this._getProperty();
        entryType.registerSimpleProperty(textProp);
    }

    void _updateProp(TextProp prop) {
        prop.setName(this.name);
        // The property is flagged to be ignored for database storage, and input is optional.
        prop.setDbIgnore(true);
        prop.setAlias("");
        prop.setMustInput(false);
        prop.setDisplayName(new LocaleString(this.displayName));
        prop.setPrivacyType(0L);
        prop.setFilterControlType("text");
        prop.setSysField(false);
    }

    public void addClickListener(ClickListener listener) {
        this.buttonClickListeners.add(listener);
    }

    /**
     * Item clicks are not handled; the listener is dropped.
     */
    public void addItemClickListener(ItemClickListener itemClickListener){}

    public void click() {
        // All beforeClick listeners run even after one cancels, because fireBeforeClick does not
        // check the cancel flag between them.
        BeforeClickEvent beforeClickEvent = new BeforeClickEvent(this);
        this.fireBeforeClick(beforeClickEvent);
        if (!beforeClickEvent.isCancel()) {
            ClickEvent clickEvent = new ClickEvent(this);
            this.fireClick(clickEvent);
        }
    }

    protected void fireBeforeClick(BeforeClickEvent event) {
        for (ClickListener listener : this.buttonClickListeners) {
            // For a listener class MyListener the span is named "MyListener.beforeClick".
            EntityTraceSpan span = EntityTracer.create("plugin", listener.getClass().getName() + "." + "beforeClick");
            Throwable primary = null;

            try {
                listener.beforeClick(event);
            } catch (Throwable t) {
                primary = t;
                throw t;
            } finally {
                // create may return null, and then there is nothing to close.
                if (span != null) {
                    if (primary != null) {
                        try {
                            span.close();
                        } catch (Throwable closeError) {
                            // A close failure during an exception is attached as suppressed, so
                            // the listener's original error is the one that propagates.
                            primary.addSuppressed(closeError);
                        }
                    } else {
                        span.close();
                    }
                }

            }
        }
    }

    protected void fireClick(ClickEvent event) {
        // Only this method checks the list for null.
        if (this.buttonClickListeners != null) {
            for (ClickListener listener : this.buttonClickListeners) {
                EntityTraceSpan span = EntityTracer.create("plugin", listener.getClass().getName() + "." + "click");
                Throwable primary = null;

                try {
                    listener.click(event);
                } catch (Throwable t) {
                    primary = t;
                    throw t;
                } finally {
                    if (span != null) {
                        if (primary != null) {
                            try {
                                span.close();
                            } catch (Throwable closeError) {
                                primary.addSuppressed(closeError);
                            }
                        } else {
                            span.close();
                        }
                    }

                }
            }

        }
    }
}
