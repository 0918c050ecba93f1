/*
 * Orders file entries newest first by comparing their last-modified times in descending order.
 */
package jp.ne.calmebex.twipple;

import java.util.Comparator;

class LastModifiedComparator implements Comparator<Object> {

	@Override
	public int compare(Object file1, Object file2) {
		// Both arguments must be FlushedFile, or the cast throws ClassCastException.
		long o1_lastModified = ((FlushedFile) file1).getLastedModified();
		long o2_lastModified = ((FlushedFile) file2).getLastedModified();
		int result = 0;
		if (o1_lastModified < o2_lastModified) {
			result = 1;
		} else if (o1_lastModified > o2_lastModified) {
			result = -1;
		} else {
			result = 0;
		}

		return result;
	}
}
