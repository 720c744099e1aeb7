// Stand-in for the Kingdee platform's ResManager: the text as written (one language), not formatted.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String project) {
		return text;
	}

	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
