/*
 * Base class for background tasks that run only when the network is online. While a task runs, a
 * full-size loading view covers a parent view group. run stores the context and parent and checks
 * connectivity, then running shows the overlay and starts the task. processInBackground runs on a
 * worker thread, and onUIUpDate receives its result on the UI thread. After that the overlay is
 * removed, or it is removed on cancel.
 */
package jp.ne.calmebex.twipple.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import jp.ne.calmebex.twipple.R;

/**
 * Task、スレッドを扱うクラスの親クラス
 * 
 * @param <Params>
 * @param <Result>
 */

@SuppressLint("NewApi")
public abstract class HttpsNewsTask<Params, Result> extends
		AsyncTask<Params, Void, Result> {

	private final static String LOG_TAG = HttpsNewsTask.class.getSimpleName();

	protected ViewGroup mViewParent;
	protected Context mContext;
	protected View loadingView;

	private boolean mInitLoadingView = false;

	/**
	 * When the network check fails, the task never starts and neither onUIUpDate nor onTaskCancel
	 * is called.
	 */
	public void run(final Context pContext, ViewGroup pViewParent,
			Params... params) {

		mViewParent = pViewParent;

		mContext = pContext;

		if (checkNetwork()) {
			running(params);
		}
	}

	private void running(Params... params) {

		// The loading layout is inflated only when no view is held; onDestroy clears it, so the
		// next run inflates a new one.
		if (loadingView == null) {
			loadingView = CommonUtil.getInstance()
					.getLayoutInflater(mContext).inflate(R.layout.layout_loading, null);
		}

		if (mViewParent != null) {
			// mInitLoadingView records whether the overlay is attached: the first run adds it at
			// match-parent size, and later runs only make the attached view visible again.
			if (!mInitLoadingView) {
				mViewParent
						.addView(loadingView, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
				mInitLoadingView = true;
			} else {
				loadingView.setVisibility(View.VISIBLE);
			}
		}

		// From Honeycomb on, the task runs on the shared thread pool so it runs alongside other
		// tasks instead of queuing behind them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			execute(params);
		}
	}

	private void removeLoadingView() {
		if (mViewParent != null && loadingView != null && mInitLoadingView) {
			loadingView.setVisibility(View.GONE);
			mViewParent.removeView(loadingView);
			mInitLoadingView = false;
		}
	}

	@Override
	protected final Result doInBackground(Params... params) {
		// Both timeout exceptions leave result null, so onUIUpDate must accept null; other
		// exceptions are not caught here.
		Result result = null;
		try {
			result = processInBackground(params);

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected final void onPostExecute(Result result) {
		super.onPostExecute(result);

		// The subclass updates the UI first, then the overlay is detached and onDestroy drops the
		// view reference.
		onUIUpDate(result);

		removeLoadingView();

		onDestroy();

	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		// onPostExecute does not run for a cancelled task, so the overlay is removed here as well.
		onTaskCancel();

		removeLoadingView();

		super.onCancelled();
	}

	public void onDestroy() {
		loadingView = null;
	}

	public void onTaskCancel() {
	};

	protected boolean checkNetwork() {
		boolean mNetworkAvilable = false;
		// With a null context the check returns false, so run does nothing.
		if (mContext != null) {
			SystemCheckUtil mCheckUtil = new SystemCheckUtil(mContext);
			mNetworkAvilable = mCheckUtil.isOnline();
		}
		return mNetworkAvilable;
	}

	// For Implement from subclass
	public abstract Result processInBackground(Params... params)
			throws SocketTimeoutException, TimeoutException;

	public abstract void onUIUpDate(Result pResult);
}
