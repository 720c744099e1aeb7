// Stand-in for the Kingdee platform's ILocaleString: multilingual text.
package kd.bos.dataentity.entity;

public interface ILocaleString {
	String getLocaleValue();
}
