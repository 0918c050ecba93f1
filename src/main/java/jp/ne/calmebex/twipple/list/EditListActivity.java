/*
 * Shows a form that creates a new list, or edits the existing list passed as an intent extra. Save
 * first checks that the name is not blank. It then runs an AsyncTask that reads the form on the
 * main thread, calls the list helper in the background, and hands back any exception as its
 * result. On success the activity finishes with RESULT_OK; on failure it shows a toast chosen by
 * HTTP status and re-enables the save button.
 */
package jp.ne.calmebex.twipple.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TitlebarCreatorSimple;
import jp.ne.calmebex.twipple.common.MyLog;
import jp.ne.calmebex.twipple.common.TrackingUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

import twitter4j.TwitterException;
import twitter4j.UserList;

public class EditListActivity extends Activity implements
		View.OnClickListener {

	public static final String EXTRA_STRING_EDIT_LIST = "EXTRA_STRING_EDIT_LIST";
	/**
	 * Null means create mode; a non-null value switches the save action to an update of that
	 * list's id.
	 */
	private UserList userList = null;
	private Button saveButton;
	
	private TitlebarCreatorSimple titlebarCreator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TwippleUtils.setTheme(this);
		super.onCreate(savedInstanceState);
        
		TwippleUtils.requestWindowFeature(this);
        this.setContentView(R.layout.edit_list);
        
        titlebarCreator = new TitlebarCreatorSimple(this, R.layout.title_bar_simple);
		titlebarCreator.setTitleText(this.getString(R.string.title_list));
        
        Intent intent = this.getIntent();
        // In edit mode the name, description and privacy radio buttons are filled from the passed
        // list.
        if(intent.getExtras() != null){
        	userList = (UserList)intent.getExtras().get(EXTRA_STRING_EDIT_LIST);
        }
        saveButton = (Button)findViewById(R.id.list_edit_button);
        saveButton.setOnClickListener(this);
        if(userList != null){
        	EditText listNameEditText = (EditText)findViewById(R.id.list_name_edit_text);
        	EditText listDescEditText = (EditText)findViewById(R.id.list_desc_edit_text);
        	RadioButton publicRadio = (RadioButton)findViewById(R.id.list_privacy_radio_public);
        	RadioButton nonpublicRadio = (RadioButton)findViewById(R.id.list_privacy_radio_non_public);
        	
        	listNameEditText.setText(userList.getName());
        	listDescEditText.setText(userList.getDescription());
        	if(userList.isPublic()){
        		publicRadio.setChecked(true);
        		nonpublicRadio.setChecked(false);
        	} else {
        		publicRadio.setChecked(false);
        		nonpublicRadio.setChecked(true);
        	}
        }
       
    }

	@Override
	protected void onStart() {
		TrackingUtil.trackViewEvent(this);
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		// Disabled to block double submits; it comes back through the dialog's OK button or after
		// a failed save.
		saveButton.setEnabled(false);
		EditText listNameEditText = (EditText)findViewById(R.id.list_name_edit_text);
		// Only ASCII spaces are stripped, so "   " is rejected, while a tab or a full-width space
		// counts as content.
		if(listNameEditText.getText().toString().replaceAll(" ", "").length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.list_menu_no_list_name)
    		.setCancelable(false)
    		.setPositiveButton(R.string.option_button_ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				saveButton.setEnabled(true);
    			}
    		});
    		AlertDialog alert = builder.create();    		
    		alert.show();
		} else {
			Log.d("EditListActivity", "EditListTask execute");
			// On API 11 and above, the task runs on the shared thread pool rather than the default
			// serial executor.
			if(Build.VERSION.SDK_INT >= 11) {
				new EditListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new EditListTask().execute();
			}
		}
	}
	
	/**
	 * The result is the caught TwitterException, or null when the call succeeded.
	 */
	class EditListTask extends AsyncTask<Void, Void, TwitterException> {
		
		private String listName;
		private String listDesc;
		private boolean isPublic;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The form values are read here on the UI thread, so doInBackground only uses the
			// copied fields and never touches views.
			EditText listNameEditText = (EditText)findViewById(R.id.list_name_edit_text);
	    	EditText listDescEditText = (EditText)findViewById(R.id.list_desc_edit_text);
	    	RadioButton publicRadio = (RadioButton)findViewById(R.id.list_privacy_radio_public);
			listName = listNameEditText.getText().toString();
			listDesc = listDescEditText.getText().toString();
			isPublic = publicRadio.isChecked();
			titlebarCreator.setProgressDialogVisible(View.VISIBLE);
		}

		@Override
		protected TwitterException doInBackground(Void... params) {
	    				
			try {
				// 既存リストの更新、またはリスト新規作成.
				if(userList != null) {
					MyLog.d("Twipple", "updateList");
					TwitterHelper.getInstance().updateList(EditListActivity.this, userList.getId(), listName,
							listDesc, isPublic);
				} else {
					MyLog.d("Twipple", "addList");
					TwitterHelper.getInstance().addList(EditListActivity.this, listName,
							listDesc, isPublic);
				}
			} catch (TwitterException e) {
				return e;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(TwitterException te) {
			super.onPostExecute(te);
			titlebarCreator.setProgressDialogVisible(View.GONE);
			if(te == null){
				EditListActivity.this.setResult(Activity.RESULT_OK);
				EditListActivity.this.finish();
			} else {
				te.printStackTrace();
				
				// A 4xx status is reported as a name or description with illegal characters; any
				// other status, such as 500, gives the generic failure message.
				if(400 <= te.getStatusCode() && te.getStatusCode() < 500) {
					Toast.makeText(EditListActivity.this, R.string.list_menu_edit_illegal_letters
							,Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(EditListActivity.this, R.string.list_menu_edit_list_fail
							,Toast.LENGTH_LONG).show();
				}
				// The button is re-enabled only on failure; on success the activity has already
				// finished.
				saveButton.setEnabled(true);
			}
		}
	}
	
}
