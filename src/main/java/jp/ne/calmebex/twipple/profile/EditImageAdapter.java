/*
 * Adapter with a single row that shows the profile image and a label on the profile edit screen.
 * Until updateProfileImage is called, the row loads the image from imageUrl. After that it decodes
 * the local file at the given path, and notifyDataSetChanged makes the list redraw the row.
 */
package jp.ne.calmebex.twipple.profile;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ne.calmebex.twipple.ImageUtil;
import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.common.MyLog;

class EditImageAdapter extends BaseAdapter {
	private Context context;
	private String imageUrl;
	private String imagePath;
	private boolean isUpdate=false;
	// コンストラクタ
	public EditImageAdapter(Context context, String url) {
		this.context = context;
		this.imageUrl = url;
		MyLog.d("Twipple", "ImageUrl="+url);
	}

	@Override
	public int getCount() {
		// There is always exactly one row, so getItem returns the URL and getItemId returns 1 for
		// any position.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return imageUrl;
	}

	@Override
	public long getItemId(int position) {
		return getCount();
	}

	//ビュー生成
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyLog.d("Twipple", "EditProfileActivity.getView position="+position+" convertView="+convertView+" parent="+parent);
		// レイアウト生成
		LayoutInflater inflater = LayoutInflater.from(context);
		// A new layout is inflated on every call, and convertView is not reused.
		View layout = inflater.inflate(R.layout.profile_edit_image, null);

		// ImageViewにImageUrlからとってくる画像を張り付ける
		ImageView imageView = (ImageView) layout.findViewById(R.id.profile_edit_image);
		if (!isUpdate) {
			// Load failures are only logged, which leaves the image view empty while the label
			// still shows.
			try {
				MyLog.d("Twipple", getClass().getName()+":imageView.setImageBitmap:"+imageUrl);
				imageView.setImageBitmap(ImageUtil.getImage(context, imageUrl));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				MyLog.d("Twipple", getClass().getName()+":ImageUtil.getLocalImage:"+imagePath);
				imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		

		// ラベルをTextViewに表示する
		TextView textView = (TextView) layout.findViewById(R.id.profile_edit_image_label);
		textView.setText(R.string.profile_edit_image);

		return layout;
	}


	// 画像を更新する。
	public void updateProfileImage(String imageUrl) {
		// The flag switches getView to the local file. Setting RESULT_OK on a hosting activity
		// reports the change to the activity that started it.
		isUpdate = true;
		imagePath = imageUrl;
		notifyDataSetChanged();
		if (context instanceof Activity) {
			((Activity)context).setResult(Activity.RESULT_OK);
		}
	}

	/**
	 * Tells callers whether updateProfileImage has been called.
	 */
	public boolean isUpdate() {
		return isUpdate;
	}
}
