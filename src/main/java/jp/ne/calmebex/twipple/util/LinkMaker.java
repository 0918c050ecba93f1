/*
 * Opens links either directly or through a confirmation dialog, depending on the integer resource
 * R.integer.is_au. When it is 0, the ACTION_VIEW intent (or the intent passed in) is started at
 * once. Otherwise a dialog inflated from view_external_link_dialog shows the URL and starts the
 * intent only when its positive button is tapped. fixTextView swaps a TextView's URLSpans for
 * DefensiveURLSpan so taps on links go through the same dialog. createSpannableString builds
 * clickable regions from regex keys. The close button has a null listener, so it only dismisses
 * the dialog.
 */
package jp.ne.calmebex.twipple.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ne.calmebex.twipple.R;

public class LinkMaker {

	public static void setActionViewForAu(Activity activity, String url){
		if (activity.getResources().getInteger(R.integer.is_au) == 0){
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}else{
			showExternalLinkDialog(activity, url);
		}	
	}

	/**
	 * With a nonzero is_au and a null intent, an ACTION_VIEW intent is built from url; with is_au
	 * at 0 the given intent is started as passed.
	 */
	public static void setActionViewForAu(Context context, String url, Intent intent){
		if(context.getResources().getInteger(R.integer.is_au) == 0){
			context.startActivity(intent);
		}else{
			if (intent != null){
				showExternalLinkDialog(context, url, intent);
			}else{
				showExternalLinkDialog(context, url, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				
			}
		}
		
	}
	public static void setActionViewForAu(Activity activity, String url, int requestCode){
		if (activity.getResources().getInteger(R.integer.is_au) == 0){
			activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode);
		}else{
			showExternalLinkForResultDialog(activity, url, requestCode);
		}
	}
	
	/**
	 * Returns early when activity is null or is_au is 0, which leaves the default URLSpan
	 * behaviour of opening links without a prompt.
	 */
	public static void fixTextView(Activity activity, TextView tv){
		
		if (activity == null || activity.getResources().getInteger(R.integer.is_au) == 0){
			return;
		}
		
        try {
        	// The cast fails for text that is not a SpannableString, such as a plain String; the
        	// exception is logged and the text stays as it was.
        	SpannableString current = (SpannableString) tv.getText();
            // LinkifyはWeb URL,Email,Phone,MapのSpan生成のみで再セットしてくれないのでSpannable#getSpanを使用
            URLSpan[] spans = current.getSpans(0, current.length(), URLSpan.class);
            for (URLSpan span : spans) {
                // Start and end are read before removeSpan, because a removed span no longer has a
                // position in the text.
                int start = current.getSpanStart(span);
                int end = current.getSpanEnd(span);
                // 既存のSpan(URLSpan)を削除
                current.removeSpan(span);
                // 新規にSpan(DefensiveURLSpan)を登録
                current.setSpan(new DefensiveURLSpan(activity, span.getURL()), start, end, 0);
            }
        } catch (ClassCastException e) {
            Log.e("LinkMaker", "ClassCastException");
        }
    }
	
	private static void showExternalLinkDialog(Activity activity, String url){
		showExternalLinkDialog(activity, url, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	private static void showExternalLinkForResultDialog(final Activity activity, String url, final int requestCode){
		showExternalLinkForResultDialog(activity, url, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), requestCode);
	}
	
	/**
	 * Checks is_au itself, so callers need not check it first; the started activity's result comes
	 * back to activity.onActivityResult with requestCode.
	 */
	public static void showExternalLinkForResultDialog(final Activity activity, String url, final Intent intent, final int requestCode){
		if (activity.getResources().getInteger(R.integer.is_au) == 0){
			activity.startActivityForResult(intent, requestCode);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.external_page_title);
			View v = View.inflate(activity, R.layout.view_external_link_dialog, null);
			builder.setView(v);
			TextView message = (TextView)v.findViewById(R.id.text_message);
			// A null url shows the generic open_the_webview message instead of the URL.
			if (url != null){
				message.setText(activity.getString(R.string.open_the_url_x, url));
			}else{
				message.setText(activity.getString(R.string.open_the_webview));
			}
			builder.setPositiveButton(R.string.tweet_menu_open_link, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivityForResult(intent, requestCode);
				}
			});
			builder.setNegativeButton(R.string.label_close, null);
			builder.create().show();
		}
	}
	
	public static void showExternalLinkDialog(final Context context, String url, final Intent intent){
		if (context.getResources().getInteger(R.integer.is_au) == 0){
			context.startActivity(intent);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.external_page_title);
			View v = View.inflate(context, R.layout.view_external_link_dialog, null);
			builder.setView(v);
			TextView message = (TextView)v.findViewById(R.id.text_message);
			if (url != null){
				message.setText(context.getString(R.string.open_the_url_x, url));
			}else{
				message.setText(context.getString(R.string.open_the_webview));
			}
			builder.setPositiveButton(R.string.tweet_menu_open_link, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					context.startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.label_close, null);
			builder.create().show();
		}
	}
	
	/**
	 * Each map key is compiled as a regular expression, so characters such as a dot act as regex
	 * operators. Only the first match of each key gets a span, and keys with no match are skipped.
	 * For example, with the message "see help page" and the key "help", the span covers indices 4
	 * to 8. An empty map returns the message with no spans.
	 */
	public static SpannableString createSpannableString(final Context context, final String message, final Map<String, String> map) {
		SpannableString ss = new SpannableString(message);
		
		for (final Map.Entry<String, String> entry : map.entrySet()) {
			int start = 0;
			int end = 0;
			Pattern pattern = Pattern.compile(entry.getKey());
			Matcher matcher = pattern.matcher(message);
			// If the key does not match, no span is added for it.
			if (matcher.find()) {
				start = matcher.start();
				end = matcher.end();
			} else {
				continue;
			}
			
			// Unlike the other paths, this span shows the dialog without checking is_au.
			ss.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View textView) {
					final String url = entry.getValue();
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.external_page_title);
					View v = View.inflate(context, R.layout.view_external_link_dialog, null);
					builder.setView(v);
					TextView message = (TextView)v.findViewById(R.id.text_message);
					if (url != null){
						message.setText(context.getString(R.string.open_the_url_x, url));
					}else{
						message.setText(context.getString(R.string.open_the_webview));
					}
					builder.setPositiveButton(R.string.tweet_menu_open_link, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse(url);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							context.startActivity(intent);
						}
					});
					builder.setNegativeButton(R.string.label_close, null);
					builder.create().show();
				}
			}, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		return ss;
	}
	
	/**
	 * Overrides URLSpan's default click, which opens the URL, and sends it through
	 * showExternalLinkDialog(Activity, String) instead.
	 */
	private static class DefensiveURLSpan extends URLSpan {
        private String mUrl;
        private Activity mActivity;

        public DefensiveURLSpan(Activity activity, String url) {
            super(url);
            mUrl = url;
            mActivity = activity;
        }

        @Override
        public void onClick(View widget) {
			showExternalLinkDialog(mActivity, mUrl);
			Log.d("DefensiveURLSpan", "url:" + mUrl);
        }
    }
}
