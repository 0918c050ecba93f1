/*
 * Tests drafts in the composer and in DraftActivity after TimelineTestSupport.signIn. Drafts are
 * read two ways: the local rows for "alice" through Dao, and the server list through
 * SynchronizationUtil requesting get_all_drafts_url. saveOnBack is the shared step. It types into
 * TweetPostActivity, presses Back, confirms the dialog and polls until the local draft has a key.
 * Each text ends in System.nanoTime, so a test can find its own draft among any left by earlier
 * tests.
 */
package jp.ne.calmebex.twipple.tweet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.Callable;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.SynchronizationUtil;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drafts: saved on Back, kept on the backend stand-in, listed, opened and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class DraftActivityTest {

	/**
	 * The context returned by signIn, used for every Dao call and request.
	 */
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		ctx = TimelineTestSupport.signIn();
	}

	private List<Draft> drafts() {
		// Queries Dao afresh on every call, so the polling loops see new and deleted rows.
		return Dao.getInstance(ctx).getDrafts("alice");
	}

	/** Saves the text as a draft through Back in the composer and waits for the backend's key. */
	private Draft saveOnBack(final String text) throws Exception {
		TweetPostActivity post = TweetPostActivityTest.open(new Intent(ctx, TweetPostActivity.class));
		((EditText) post.findViewById(R.id.TweetEditText)).setText(text);
		// Back is sent through onKeyDown, which is expected to raise the save dialog read on the
		// next line.
		post.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button saves. Idling the main looper then runs the posted work, so the
		// composer can finish.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(post.isFinishing());
		// A one-element array lets the anonymous Callable hand the found draft back to this
		// method.
		final Draft[] saved = new Draft[1];
		assertTrue(TimelineTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Draft d : drafts()) {
					// Only a draft that has the text and a non-null key ends the wait. A draft
					// with no key yet keeps the loop polling.
					if (text.equals(d.getDraft()) && d.getKey() != null) {
						// If several drafts match, the last one in the list wins. The nanoTime
						// suffix normally makes the match unique.
						saved[0] = d;
					}
				}
				return saved[0] != null;
			}
		}));
		return saved[0];
	}

	@Test
	public void savesDraftOnBackAndSyncsIt() throws Exception {
		// The ampersand must come through the round trip unchanged, because the contains check
		// below looks for the exact text.
		String text = "Half a thought & more " + System.nanoTime();
		Draft d = saveOnBack(text);
		// the backend stand-in now lists it under its key, with the text unchanged
		String list = SynchronizationUtil.getInstance(ctx).getRequest(ctx, ctx.getString(R.string.get_all_drafts_url));
		// Plain substring checks on the response body, with the whole list as the failure message.
		assertTrue(list, list.contains(d.getKey()) && list.contains(text));
	}

	@Test
	public void savingAnOpenedDraftUpdatesItUnderItsKey() throws Exception {
		String first = "First version " + System.nanoTime();
		Draft d = saveOnBack(first);
		// Reopens the composer with the saved draft in EXTRA_SELECTED_DRAFT, the same extra that
		// DraftActivity returns.
		TweetPostActivity post = TweetPostActivityTest.open(new Intent(ctx, TweetPostActivity.class)
				.putExtra(DraftActivity.EXTRA_SELECTED_DRAFT, d));
		final String second = "Second version " + System.nanoTime();
		((EditText) post.findViewById(R.id.TweetEditText)).setText(second);
		post.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		final String key = d.getKey();
		// Polls the server list until the second text appears there, so the assertions below run
		// on the updated list.
		assertTrue(TimelineTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String list = SynchronizationUtil.getInstance(ctx).getRequest(ctx, ctx.getString(R.string.get_all_drafts_url));
				return list.contains(second);
			}
		}));
		String list = SynchronizationUtil.getInstance(ctx).getRequest(ctx, ctx.getString(R.string.get_all_drafts_url));
		// The update must replace the text under the same key: the first version is gone and the
		// key is unchanged.
		assertFalse(list.contains(first));
		assertEquals(key, keyOf(list, second));
	}

	private static String keyOf(String list, String text) throws Exception {
		// Expects a JSON object whose "values" maps each key to an object with a "value" text.
		// Returns null if no entry matches, which fails the caller's assertEquals.
		org.json.JSONObject values = new org.json.JSONObject(list).getJSONObject("values");
		java.util.Iterator<String> keys = values.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			if (text.equals(values.getJSONObject(k).getString("value"))) {
				return k;
			}
		}
		return null;
	}

	@Test
	public void listsOpensAndDeletesDrafts() throws Exception {
		final String text = "Draft to open " + System.nanoTime();
		saveOnBack(text);

		// Started with the composer's request code, so a click is expected to return the draft as
		// this activity's result.
		Intent forResult = new Intent(ctx, DraftActivity.class).putExtra("requestCode", TweetPostActivity.REQ_CODE_GET_DRAFT_ON_RESULT);
		DraftActivity list = Robolectric.buildActivity(DraftActivity.class, forResult).setup().get();
		int position = positionOf(list, text);
		shadowOf(list.getListView()).performItemClick(position);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		Draft picked = (Draft) shadowOf(list).getResultIntent().getSerializableExtra(DraftActivity.EXTRA_SELECTED_DRAFT);
		assertEquals(text, picked.getDraft());
		TweetPostActivity post = TweetPostActivityTest.open(new Intent(ctx, TweetPostActivity.class)
				.putExtra(DraftActivity.EXTRA_SELECTED_DRAFT, picked));
		assertEquals(text, ((EditText) post.findViewById(R.id.TweetEditText)).getText().toString());

		// Opened without a request code for the delete path.
		final DraftActivity again = Robolectric.buildActivity(DraftActivity.class, new Intent(ctx, DraftActivity.class)).setup().get();
		ListView lv = again.getListView();
		// Calls the long-click listener directly with a null view and id 0, so only the position
		// identifies the draft.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, positionOf(again, text), 0);
		// Item 0 of the dialog this opens is taken as delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Waits until no local draft has the text, then checks that the server list has dropped it
		// too.
		assertTrue(TimelineTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Draft d : drafts()) {
					if (text.equals(d.getDraft())) {
						return false;
					}
				}
				return true;
			}
		}));
		assertFalse(SynchronizationUtil.getInstance(ctx).getRequest(ctx, ctx.getString(R.string.get_all_drafts_url)).contains(text));
	}

	private int positionOf(DraftActivity list, String text) throws Exception {
		// Gives the list 300 ms to load before scanning. A missing text raises an AssertionError
		// that names it.
		TimelineTestSupport.idle(list, 300);
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			if (text.equals(((Draft) list.getListAdapter().getItem(i)).getDraft())) {
				return i;
			}
		}
		throw new AssertionError("not listed: " + text);
	}
}
