// Stand-in for the Kingdee platform's LocaleString: multilingual text held as one value.
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {
	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	@Override
	public String getLocaleValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
