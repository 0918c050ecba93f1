/*
 * Holds paging state: a current page, a count and a per-page limit, with plain accessors and no
 * checks on the values.
 */
package jp.ne.calmebex.twipple.component;

/**
 * ページごとの情報保持
 */
public class PageInfo {

	private int mCurrentPage;
	private int mCount;
	/**
	 * Defaults to 10 until setLimitted changes it.
	 */
	private int mLimitted = 10;

	public void setCount(int count) {
		mCount = count;
	}

	public int getCount() {
		return mCount;
	}

	public void setCurrentPage(int currentPage) {
		mCurrentPage = currentPage;
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public void setLimitted(int limitted) {
		mLimitted = limitted;
	}

	public int getLimitted() {
		return mLimitted;
	}

}
