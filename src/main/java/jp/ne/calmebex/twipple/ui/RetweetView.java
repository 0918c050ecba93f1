/*
 * A FrameLayout that shows an embedded tweet. init inflates view_retweet, caches its child views
 * and sizes the fonts from the font-size setting. setEntity either fills in name, text and
 * thumbnails and makes the body open the tweet detail, or shows an empty placeholder when
 * isProtected is true. clear blanks the texts and thumbnails and hides the whole view. Because
 * both methods set this view's own visibility, one instance can be reused for successive tweets.
 */
package jp.ne.calmebex.twipple.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.ne.calmebex.twipple.MultiImageView;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.TweetBean;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.tweet.detail.TweetDetailActivity;

public class RetweetView extends FrameLayout {

	private TextView mName;
	private TextView mScreenName;
	private TextView mTweet;
	private MultiImageView mThumbnailView;
	/**
	 * Pixel size of the body font. It stays 0 if the setting matches none of the five branches,
	 * and it feeds the thumbnail height in setEntity.
	 */
	private int mTwTextSize;
	private View mBody;
	private View mEmpty;

	public RetweetView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	public RetweetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public RetweetView(Context context) {
		super(context);
		init(context, null, 0);
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Inflating with this as the root adds the layout as children of this view, so the lookups
		// below find them.
		View v = View.inflate(context, R.layout.view_retweet, this);
		mBody = v.findViewById(R.id.rt_body);
		mEmpty = v.findViewById(R.id.rt_empty);
		mName = (TextView) v.findViewById(R.id.rt_name);
		mScreenName = (TextView) v.findViewById(R.id.rt_screen_name);
		mTweet = (TextView) v.findViewById(R.id.rt_text);
		mThumbnailView = (MultiImageView) v.findViewById(R.id.rt_thumbnails);
		mThumbnailView.setNoDummyThumbMode(true);
		
		SettingReader sr = SettingReader.getInstance(getContext());
		SettingReader.FontSize fontSize = sr.getFontSize();
		// getDimensionPixelSize already returns pixels, so COMPLEX_UNIT_PX keeps them from being
		// scaled a second time. Name and screen name get the header size, and the tweet text gets
		// the body size.
		if (fontSize == SettingReader.FontSize.VERYBIG) {
			mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_verylarge_header_font_size));
			mScreenName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_verylarge_header_font_size));
			mTweet.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_verylarge_body_font_size));
			mTwTextSize = getResources().getDimensionPixelSize(R.dimen.timeline_verylarge_body_font_size);
		} else if (fontSize == SettingReader.FontSize.BIG) {
			mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_large_header_font_size));
			mScreenName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_large_header_font_size));
			mTweet.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_large_body_font_size));
			mTwTextSize = getResources().getDimensionPixelSize(R.dimen.timeline_large_body_font_size);
		} else if (fontSize == SettingReader.FontSize.NORMAL) {
			mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_medium_header_font_size));
			mScreenName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_medium_header_font_size));
			mTweet.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_medium_body_font_size));
			mTwTextSize = getResources().getDimensionPixelSize(R.dimen.timeline_medium_body_font_size);
		} else if (fontSize == SettingReader.FontSize.SMALL) {
			mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_small_header_font_size));
			mScreenName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_small_header_font_size));
			mTweet.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_small_body_font_size));
			mTwTextSize = getResources().getDimensionPixelSize(R.dimen.timeline_small_body_font_size);
		} else if (fontSize == SettingReader.FontSize.VERYSMALL) {
			mName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_verysmall_header_font_size));
			mScreenName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_verysmall_header_font_size));
			mTweet.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.timeline_verysmall_body_font_size));
			mTwTextSize = getResources().getDimensionPixelSize(R.dimen.timeline_verysmall_body_font_size);
		}
	}

	public void setEntity(final TweetBean bean, boolean isProtected) {
		if (!isProtected) {
			// Both names are HTML-encoded before being wrapped in markup, so characters such as <
			// or & in a name show up literally. The grey screen name is drawn inside mName;
			// mScreenName is not set here. String.valueOf turns a null name into the text "null".
			String name = TextUtils.htmlEncode(String.valueOf(bean.getName())) + " <font color='#999999'>" + getContext().getString(R.string.rt_screen_name, TextUtils.htmlEncode(String.valueOf(bean.getScreenName()))) + "</font>";
			mName.setText(Html.fromHtml(name));
			mTweet.setText(bean.getTextExpanded());
			// Thumbnail height is four body-font heights plus a padding dimension. For example, a
			// 30px font with 10px padding gives 4*30+10 = 130px.
			mThumbnailView.setBean(bean, 4*mTwTextSize + getResources().getDimensionPixelSize(R.dimen.rt_thumbnail_height_pading), true);
			findViewById(R.id.rt_body).setClickable(true);
			findViewById(R.id.rt_body).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The context must be an Activity, or the cast fails when the body is clicked.
					getContext().startActivity(TweetDetailActivity.call(bean, (Activity) getContext(), true));
				}
			});
			mBody.setVisibility(VISIBLE);
			mEmpty.setVisibility(GONE);
		} else {
			// Texts, thumbnails and the click listener from an earlier call are left as they were;
			// only the body is hidden.
			mBody.setVisibility(GONE);
			mEmpty.setVisibility(VISIBLE);
		}
		// Always visible afterwards, which undoes a previous clear().
		setVisibility(VISIBLE);
	}
	
	/**
	 * Body, placeholder visibility and the click listener are not reset here, so setEntity must be
	 * called before showing the view again.
	 */
	public void clear() {
		mName.setText("");
		mScreenName.setText("");
		mTweet.setText("");
		mThumbnailView.clear();
		setVisibility(GONE);
	}
}
