/*
 * Splits a list into consecutive chunks that keep the original order.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表工具
 */
public class MPDMListUtils {

	/**
	 * 按顺序拆成每段至多 size 个元素的列表
	 */
	public static <T> List<List<T>> getSubList(int size, List<T> list) {
		List<List<T>> subLists = new ArrayList<>();
		// size must be positive: 0 never advances i, and a negative size leads to a negative
		// index. For example, size 3 over 7 elements gives chunks of 3, 3 and 1.
		for (int i = 0; i < list.size(); i += size) {
			// Each chunk is copied, so it stays valid after the source list changes.
			subLists.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
		}
		return subLists;
	}
}
