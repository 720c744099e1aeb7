// Stand-in for the Kingdee platform's ISuportClick: a control that can be clicked.
package kd.bos.form.control.events;

public interface ISuportClick {
}
