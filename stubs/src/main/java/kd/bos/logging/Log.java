// Stand-in for the Kingdee platform's Log: hands on to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
	private final Logger logger;

	Log(String name) {
		this.logger = Logger.getLogger(name);
	}

	public void info(String s) {
		logger.info(s);
	}

	public void info(String format, Object... args) {
		logger.log(Level.INFO, format, args);
	}

	public void warn(String s, Throwable t) {
		logger.log(Level.WARNING, s, t);
	}

	public void error(String s) {
		logger.severe(s);
	}

	public void error(String s, Throwable t) {
		logger.log(Level.SEVERE, s, t);
	}

	public void error(Throwable t) {
		logger.log(Level.SEVERE, String.valueOf(t), t);
	}

	public boolean isInfoEnabled() {
		return logger.isLoggable(Level.INFO);
	}
}
