// Stand-in for the Kingdee platform's QCP: compare-operator constants.
package kd.bos.orm.query;

public class QCP {
	public static final String equals = "=";
	public static final String in = "in";
}
