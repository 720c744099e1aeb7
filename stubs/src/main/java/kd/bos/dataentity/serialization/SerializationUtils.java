// Stand-in for the Kingdee platform's SerializationUtils: JSON text through fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

	public static String toJsonString(Object o) {
		return JSON.toJSONString(o);
	}
}
