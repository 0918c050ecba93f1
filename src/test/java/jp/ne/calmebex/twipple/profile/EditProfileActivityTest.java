/*
 * Signs in as carol, opens her profile, starts EditProfileActivity from the options menu and
 * changes her name, location, web address, bio and picture. The picture comes from a PNG written
 * to the cache directory and returned as the image picker's result. After the update the server's
 * user data is compared, and the profile must reload with the new name. The finally block restores
 * the four texts from a snapshot taken at the start. Native graphics mode lets the Bitmap really
 * be drawn and compressed.
 */
package jp.ne.calmebex.twipple.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.timeline.TimelineTestSupport;
import jp.ne.calmebex.twipple.tweet.ImagePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import twitter4j.Twitter;
import twitter4j.User;

/**
 * Editing the own profile from the profile's menu, against the Twitter stand-in, signed in as carol.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditProfileActivityTest {

	@Test
	public void editsTextsAndPicture() throws Exception {
		Context ctx = ProfileActivityTest.signInAs("1003", "carol");
		Twitter carol = ProfileActivityTest.as(1003);
		// The snapshot is used to restore the texts and to see that the picture changed.
		final User before = carol.verifyCredentials();
		final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
				new Intent(ctx, ProfileActivity.class).putExtra("ScreenName", "carol")).setup().get();
		ProfileActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ProfileActivityTest.text(profile, R.id.profile_name).length() > 0;
			}
		});
		TimelineTestSupport.idle(profile, 300);
		shadowOf(profile).clickMenuItem(ProfileOptionMenu.MENU_ID_EDIT_PROFILE);
		ShadowActivity.IntentForResult edit = shadowOf(profile).getNextStartedActivityForResult();
		// The edit screen is started for result with request 112, and its intent is handed back to
		// the profile later.
		assertEquals(112, edit.requestCode);
		final EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class, edit.intent).setup().get();
		// The form opens filled with carol's current name.
		assertEquals("Carol Test", ((EditText) e.findViewById(R.id.profile_edit_name_field)).getText().toString());
		// The finally block puts back the name, URL, location and bio even if a step fails.
		try {
			((EditText) e.findViewById(R.id.profile_edit_name_field)).setText("Carol Edited");
			((EditText) e.findViewById(R.id.profile_edit_location_field)).setText("Nara");
			((EditText) e.findViewById(R.id.profile_edit_web_field)).setText("http://carol.example/");
			((EditText) e.findViewById(R.id.profile_edit_introduction_field)).setText("Edited bio");

			// The picture row opens the source dialog; the library item starts the picker.
			ListView image = (ListView) e.findViewById(R.id.profile_edit_image);
			shadowOf(image).performItemClick(0);
			// Item 1 of the source dialog is the library entry.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			ShadowActivity.IntentForResult picker = shadowOf(e).getNextStartedActivityForResult();
			assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
			File png = new File(ctx.getCacheDir(), "picked.png");
			// A 64 by 64 magenta bitmap, saved as a PNG at quality 100.
			Bitmap bmp = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(Color.MAGENTA);
			FileOutputStream out = new FileOutputStream(png);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// The file Uri is returned as the picker's data.
			shadowOf(e).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

			e.findViewById(R.id.profile_edit_update_button).performClick();
			// The test polls until the screen is finishing, then checks for RESULT_OK.
			ProfileActivityTest.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return e.isFinishing();
				}
			});
			assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
			// Fresh credentials read what the server now holds.
			User after = carol.verifyCredentials();
			assertEquals("Carol Edited", after.getName());
			assertEquals("Nara", after.getLocation());
			assertEquals("http://carol.example/", after.getURL());
			assertEquals("Edited bio", after.getDescription());
			// A changed image URL shows that the picture was uploaded.
			assertFalse(before.getProfileImageURL().equals(after.getProfileImageURL()));

			// Back on the profile, the result reloads the own data.
			shadowOf(profile).receiveResult(edit.intent, Activity.RESULT_OK, null);
			ProfileActivityTest.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "Carol Edited".equals(ProfileActivityTest.text(profile, R.id.profile_name));
				}
			});
			assertTrue("Nara".equals(ProfileActivityTest.text(profile, R.id.profile_location_value)));
		} finally {
			// A null URL is passed as an empty string.
			carol.updateProfile(before.getName(), before.getURL() == null ? "" : before.getURL(),
					before.getLocation(), before.getDescription());
		}
	}
}
