// Stand-in for the Kingdee platform's EntryGrid: the control of an entry.
package kd.bos.form.control;

public class EntryGrid extends Control {
}
