// Stand-in for the missing reward-offer screen of the in-tree talveren reward SDK (no registry
// serves the SDK): takes the offer's values from its extras (MEDIA_ID, IDENTIFIER,
// ITEM_IDENTIFIER, ITEM_PRICE, ITEM_NAME, ITEM_IMAGE) and shows the offers.
package net.talveren.reward.compress;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * 報酬広告を表示する Activity。
 */
public class PromotionActivity extends Activity {
	private PromotionLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout = new PromotionLayout(this);
		setContentView(layout);

		Intent intent = getIntent();
		if (intent.hasExtra("MEDIA_ID")) {
			layout.setMediaId(intent.getIntExtra("MEDIA_ID", 0));
		}
		setIfPresent(intent, "IDENTIFIER");
		setIfPresent(intent, "ITEM_IDENTIFIER");
		setIfPresent(intent, "ITEM_NAME");
		setIfPresent(intent, "ITEM_IMAGE");
		layout.setItemPrice(intent.getIntExtra("ITEM_PRICE", 0));
		layout.showPromotionView();
	}

	/** 値のある extra だけを渡す（未指定の項目は空文字のまま）。 */
	private void setIfPresent(Intent intent, String key) {
		String value = intent.getStringExtra(key);
		if (value == null) {
			return;
		}
		if (key.equals("IDENTIFIER")) {
			layout.setIdentifier(value);
		} else if (key.equals("ITEM_IDENTIFIER")) {
			layout.setItemIdentifier(value);
		} else if (key.equals("ITEM_NAME")) {
			layout.setItemName(value);
		} else {
			layout.setItemImage(value);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (layout != null && keyCode == KeyEvent.KEYCODE_BACK && layout.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
