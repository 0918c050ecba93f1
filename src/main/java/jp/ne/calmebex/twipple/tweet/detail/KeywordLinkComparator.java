/*
 * Orders KeywordLink objects by ascending id; for ids 3 and 7 compare returns −4, placing 3 first.
 */
package jp.ne.calmebex.twipple.tweet.detail;

import java.util.Comparator;

class KeywordLinkComparator implements Comparator {

	@Override
	public int compare(Object s, Object t) {
		// sort base id
		return ((KeywordLink)s).getId() - ((KeywordLink)t).getId();
	}

}
