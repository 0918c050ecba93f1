// Stand-in for the missing base class of the in-tree jalreza ad-rotation adapters (no registry
// serves the framework): an adapter builds its ad view and tells its listener whether an ad
// came (recived) or not (failed).
package com.jalreza;

import android.app.Activity;
import android.view.View;

import java.util.Map;

public abstract class AdapterBase {

	/** The rotation's side: hears whether the adapter's ad came. */
	public interface Listener {
		void onReceived(AdapterBase adapter);

		void onFailed(AdapterBase adapter);
	}

	private Listener listener;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	protected abstract View createView(Activity activity, Map<String, String> extras, int width, int height);

	protected abstract void destroy(View view);

	protected void recived() {
		if (listener != null) {
			listener.onReceived(this);
		}
	}

	protected void failed() {
		if (listener != null) {
			listener.onFailed(this);
		}
	}
}
