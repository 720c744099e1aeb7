// Stand-in for the Kingdee platform's ShowType.
package kd.bos.form;

public enum ShowType {
	MainNewTabPage, Modal
}
