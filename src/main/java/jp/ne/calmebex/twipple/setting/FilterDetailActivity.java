/*
 * Shows an editor for one hide-filter entry (a word, a client or a user) that arrives as a
 * FilterBean extra, and saves it when the set button is pressed. onCreate fills the text field and
 * four scope checkboxes from the bean when it holds existing data, then shows or hides the
 * explanation and the user-picker icon by category. The picker icon starts
 * FilterUserSelectActivity, and the chosen screen name comes back through onActivityResult into
 * the text field. Saving goes through SynchronizationUtil for user entries that are new or
 * renamed, and through Dao for everything else.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jp.ne.calmebex.twipple.Dao;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.SynchronizationUtil;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.twitter.TwitterHelper;

/**
 * 
 * フィルター詳細
 *
 */
public class FilterDetailActivity extends Activity {

    /**
     * Request code for the user picker; onActivityResult only acts on results tagged with it.
     */
    protected static final int REQ_SELECT_USER = 1;
    /**
     * Extra key under which FilterUserSelectActivity returns the chosen screen name.
     */
    protected static final String EXTRA_SELECTED_USER = "EXTRA_SELECTED_USER";
    /**
     * Extra key for the FilterBean this screen edits; onCreate reads it without a null check, so
     * callers must always supply it.
     */
    protected static final String EXTRA_FILTER_INFO = "EXTRA_FILTER_INFO";
    
    /**
     * Category of the entry, fixed in onCreate and read by the save handler to choose the save
     * path.
     */
    private FilterBean.HideCategory category;
    
    /**
     * True when the incoming bean already holds filter data, so saving updates the old entry
     * instead of inserting a new one.
     */
    private boolean isEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setTheme(R.style.BlackTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_detail);
        
        final FilterBean filterInfo = (FilterBean) getIntent().getSerializableExtra(EXTRA_FILTER_INFO);
        
        category = filterInfo.getCategory();
        
        // Kept as the key of the existing entry; the save handler passes it to updateFilter or
        // editMuteUser and compares it with the edited text to detect a rename.
        final String beforeText = filterInfo.getText();
        isEdit = filterInfo.isFilterData();
        
        if(isEdit) {
	        ((EditText)findViewById(R.id.filter_input_view)).setText(beforeText);
	        ((CheckBox)findViewById(R.id.check_home)).setChecked(filterInfo.isHomeFilter());
	        ((CheckBox)findViewById(R.id.check_mention)).setChecked(filterInfo.isMentionFilter());
	        ((CheckBox)findViewById(R.id.check_list)).setChecked(filterInfo.isListFilter());
	        ((CheckBox)findViewById(R.id.check_search)).setChecked(filterInfo.isSearchFilter());
        }else{
        	filterInfo.setText("");
        	filterInfo.setHomeFilter(true);
        	filterInfo.setMentionFilter(false);
        	filterInfo.setListFilter(true);
        	filterInfo.setSearchFilter(true);
        }
        
        // Only USER shows the picker icon, and only CLIENT shows the explanation text; any other
        // category leaves the layout as it is.
        switch(category) {
	        case WORD:
	        	((TextView)findViewById(R.id.filter_detail_title)).setText(getString(R.string.filter_hidden_words));
	        	((TextView)findViewById(R.id.filter_explain)).setVisibility(View.GONE);
	        	((ImageView)findViewById(R.id.filter_input_view_user)).setVisibility(View.GONE);
	        	break;
	        case CLIENT:
	        	((TextView)findViewById(R.id.filter_detail_title)).setText(getString(R.string.filter_hidden_clients));
	        	((TextView)findViewById(R.id.filter_explain)).setVisibility(View.VISIBLE);
	        	((ImageView)findViewById(R.id.filter_input_view_user)).setVisibility(View.GONE);
	        	break;
	        case USER:
	        	((TextView)findViewById(R.id.filter_detail_title)).setText(getString(R.string.filter_hidden_users));
	        	((TextView)findViewById(R.id.filter_explain)).setVisibility(View.GONE);
	        	((ImageView)findViewById(R.id.filter_input_view_user)).setVisibility(View.VISIBLE);
	        	
	        	break;
	        default:
	        	break;
        }
        
        ((ImageView)findViewById(R.id.filter_input_view_user)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	Intent i = new Intent(FilterDetailActivity.this, FilterUserSelectActivity.class);
            	// The current account's screen name is passed so the picker can list that
            	// account's users.
            	i.putExtra("EXTRA_SELECTED_SCREEN_NAME", 
    					TwitterHelper.getInstance().getScreenName(getApplicationContext()));
    			startActivityForResult(i, REQ_SELECT_USER);
    		}});

        ((Button)findViewById(R.id.filter_set_btn)).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	// The length is checked after trim(). Empty input returns without setting a
            	// result, so the screen stays open.
            	if(((EditText)findViewById(R.id.filter_input_view)).getText().toString().trim().length() == 0) {
            		return;
            	}
            	if(isEdit) {
            		String editScreenName = ((EditText)findViewById(R.id.filter_input_view)).getText().toString().trim();
                	// A user entry whose text changed, say from "alice" to "bob", is a rename and
                	// goes to editMuteUser. A user entry with the same text, and any word or
                	// client entry, is updated locally through Dao.
                	if(category == FilterBean.HideCategory.USER && !beforeText.equals(editScreenName)) {
                		if(TwippleUtils.isNetworkConnected(FilterDetailActivity.this)){
                			SynchronizationUtil.getInstance(FilterDetailActivity.this).editMuteUser(FilterDetailActivity.this, 
                					beforeText, editScreenName,
                					((CheckBox)findViewById(R.id.check_home)).isChecked(),
                                	((CheckBox)findViewById(R.id.check_mention)).isChecked(),
                                	((CheckBox)findViewById(R.id.check_list)).isChecked(),
                                	((CheckBox)findViewById(R.id.check_search)).isChecked());
                		}else{
                			// Offline, a toast is shown and the screen stays open without
                			// setting a result.
                			Toast.makeText(FilterDetailActivity.this, R.string.failed_to_save_the_configuration, Toast.LENGTH_SHORT).show();
                			return;
                		}
                	}else{
                		Dao.getInstance(getApplicationContext()).updateFilter(category, 
                    			beforeText, 
                    			((EditText)findViewById(R.id.filter_input_view)).getText().toString().trim(),
                    			((CheckBox)findViewById(R.id.check_home)).isChecked(),
                            	((CheckBox)findViewById(R.id.check_mention)).isChecked(),
                            	((CheckBox)findViewById(R.id.check_list)).isChecked(),
                            	((CheckBox)findViewById(R.id.check_search)).isChecked());
                	}
            	} else {
            		if(category == FilterBean.HideCategory.USER){
            			// The bean carries the trimmed text and the four checkbox states, and its
            			// last argument, true, marks it as holding filter data.
            			FilterBean userFilterBean = new FilterBean(category, 
                        			((EditText)findViewById(R.id.filter_input_view)).getText().toString().trim(),
                        			((CheckBox)findViewById(R.id.check_home)).isChecked(),
                                	((CheckBox)findViewById(R.id.check_mention)).isChecked(),
                                	((CheckBox)findViewById(R.id.check_list)).isChecked(),
                                	((CheckBox)findViewById(R.id.check_search)).isChecked(), true);
            			if(TwippleUtils.isNetworkConnected(FilterDetailActivity.this)){
                            // The new user entry is handed to addMuteUsers along with its trimmed
                            // screen name, with null as the third argument.
                            SynchronizationUtil.getInstance(FilterDetailActivity.this).addMuteUsers(FilterDetailActivity.this, 
                                    	((EditText)findViewById(R.id.filter_input_view)).getText().toString().trim(),
                                    	null, userFilterBean);
            			} else {
            				Toast.makeText(FilterDetailActivity.this, R.string.failed_to_save_the_configuration, Toast.LENGTH_SHORT).show();
            			}
            		} else {
            			// Word and client entries are inserted locally, with 0L as the third
            			// value.
            			Dao.getInstance(getApplicationContext()).insertFilter(category, 
                    			((EditText)findViewById(R.id.filter_input_view)).getText().toString().trim(),
                    			0L,
                    			((CheckBox)findViewById(R.id.check_home)).isChecked(),
                            	((CheckBox)findViewById(R.id.check_mention)).isChecked(),
                            	((CheckBox)findViewById(R.id.check_list)).isChecked(),
                            	((CheckBox)findViewById(R.id.check_search)).isChecked());
            		}
            	}

            	// Every path past the empty-input check, except an offline rename, ends here with
            	// RESULT_OK, whatever the save branch did.
            	FilterDetailActivity.this.setResult(RESULT_OK);
            	FilterDetailActivity.this.finish();
            }});
        
        // One listener is shared by the four checkboxes, so a change to any of them re-evaluates
        // the set button.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	FilterDetailActivity.this.settingButtonEnable();
            }};
        
        ((CheckBox)findViewById(R.id.check_home)).setOnCheckedChangeListener(checkedChangeListener);

        ((CheckBox)findViewById(R.id.check_mention)).setOnCheckedChangeListener(checkedChangeListener);

        ((CheckBox)findViewById(R.id.check_list)).setOnCheckedChangeListener(checkedChangeListener);

        ((CheckBox)findViewById(R.id.check_search)).setOnCheckedChangeListener(checkedChangeListener);
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results from the picker with any other request code, or a cancelled pick, leave the text
    	// field unchanged.
    	if (requestCode == REQ_SELECT_USER &&
    			resultCode == RESULT_OK) {
    		String selectUser = data.getStringExtra(EXTRA_SELECTED_USER);
    		((EditText)findViewById(R.id.filter_input_view)).setText(selectUser);
    	}	
    }
    
    /**
     * Enables the set button when at least one of the four scopes is checked and disables it when
     * none is. For example, unchecking home, mention, list and search in turn disables it on the
     * last uncheck. It runs only on checkbox changes, so before the first change the button keeps
     * its layout state.
     */
    private void settingButtonEnable(){
    	if (((CheckBox)findViewById(R.id.check_home)).isChecked() || 
    			((CheckBox)findViewById(R.id.check_mention)).isChecked() || 
    			((CheckBox)findViewById(R.id.check_list)).isChecked() || 
    			((CheckBox)findViewById(R.id.check_search)).isChecked()) {
    		((Button)findViewById(R.id.filter_set_btn)).setEnabled(true);
        }else{
        	((Button)findViewById(R.id.filter_set_btn)).setEnabled(false);
        }
    	
    }
    
}
