// Stand-in for the Kingdee platform's LogFactory.
package kd.bos.logging;

public class LogFactory {

	public static Log getLog(Class<?> c) {
		return new Log(c.getName());
	}

	public static Log getLog(String name) {
		return new Log(name);
	}
}
