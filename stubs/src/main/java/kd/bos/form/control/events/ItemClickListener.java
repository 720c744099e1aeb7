// Stand-in for the Kingdee platform's ItemClickListener.
package kd.bos.form.control.events;

public interface ItemClickListener {
}
