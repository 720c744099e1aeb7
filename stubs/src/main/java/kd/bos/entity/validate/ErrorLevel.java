// Stand-in for the Kingdee platform's ErrorLevel.
package kd.bos.entity.validate;

public enum ErrorLevel {
	FatalError
}
