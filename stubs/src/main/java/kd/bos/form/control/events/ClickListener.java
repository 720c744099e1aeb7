// Stand-in for the Kingdee platform's ClickListener.
package kd.bos.form.control.events;

public interface ClickListener {
	default void beforeClick(BeforeClickEvent e) {
	}

	default void click(ClickEvent e) {
	}
}
