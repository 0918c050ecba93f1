// Stand-in for the AdLantis SDK (jp.adlantis.android.AdlantisView), an ad service which no registry
// serves: connect() asks for an ad and none comes back; the view stays empty.
package jp.adlantis.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdlantisView extends FrameLayout {
    private boolean connected;

    public AdlantisView(Context context) {
        super(context);
    }

    public AdlantisView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
