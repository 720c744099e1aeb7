/*
 * Tests TextElement in two roles. The first test registers it as a property on a bill's entry type
 * and builds its TextEdit control against an in-memory form view. The second test checks click
 * dispatch to a listener, including cancellation in beforeClick.
 */
package kd.bd.mpdm.common.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.InMemoryDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.form.InMemoryFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TextElementTest {

	@Test
	void pag1EntryPropertyAndControl() {
		DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pag_bill");
		EntryType entryType = (EntryType) bill.getDynamicObjectCollection("entryentity").getDynamicObjectType();
		TextElement element = new TextElement("note", "Note", "entryentity");
		// registerEntryProp adds a text property named note to the entry type. The property is
		// ignored by the database, uses the caption as its display name, and has a field max
		// length of 1000.
		element.registerEntryProp(entryType);
		TextProp prop = (TextProp) entryType.getProperty("note");
		assertTrue(prop.isDbIgnore());
		assertEquals("Note", prop.getDisplayName().getLocaleValue());
		assertEquals(1000, element._getField().getMaxLength());

		InMemoryFormView view = new InMemoryFormView(new InMemoryDataModel(bill));
		// The control carries the key and entry key given to the constructor and is bound to the
		// view's model. An element built without an entry key gives a null entry key.
		TextEdit control = (TextEdit) element.getControl(view);
		assertEquals("note", control.getKey());
		assertEquals("entryentity", control.getEntryKey());
		assertEquals("entryentity", control.getEntryControlKey());
		assertSame(view.getModel(), control.getModel());
		assertNull(new TextElement("title", "Title").getControl(view).getEntryKey());
	}

	@Test
	void pag2ClickWithBeforeClickCancel() {
		List<String> calls = new ArrayList<>();
		// A one-element array lets the anonymous listener read a flag that the test changes after
		// the listener is created.
		boolean[] cancel = { false };
		ClickListener listener = new ClickListener() {
			@Override
			public void beforeClick(BeforeClickEvent e) {
				calls.add("before");
				e.setCancel(cancel[0]);
			}

			@Override
			public void click(ClickEvent e) {
				calls.add("click");
			}
		};
		TextElement element = new TextElement("note", "Note");
		element.addClickListener(listener);
		// Registering a null item-click listener must not stop click from reaching the plain click
		// listener.
		element.addItemClickListener(null);
		element.click();
		assertEquals(Arrays.asList("before", "click"), calls);
		calls.clear();
		// With cancel set, beforeClick still runs but click is skipped.
		cancel[0] = true;
		element.click();
		assertEquals(Arrays.asList("before"), calls);
	}
}
