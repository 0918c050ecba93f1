/*
 * Preference row for one design subcategory, or for the default category when no SubCategory is
 * given. onBindView fills in the name and a bracketed design count. It hides the cart icon when
 * the purchase flags in the "design" shared preferences show nothing left to buy. It shows a
 * checkmark when this row holds the selected design.
 */
package jp.ne.calmebex.twipple.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.design.Design;
import jp.ne.calmebex.twipple.design.SubCategory;

public class DesignCategoryPreference extends Preference{
	protected Context context;

	/** サブカテゴリ */
	private SubCategory category;
	/** 選択カテゴリ名 */
	private String selectedCategoryName = null;
	/** 選択デザインID（nullはチェックをつけない） */
	private String selectedDesignID = null;
	/** カテゴリー名(デフォルト用) */
	private String title = null;
	/** デザイン数(デフォルト用) */
	private int listSize = 0;

	/** コンストラクタ */
	public DesignCategoryPreference(Context context, SubCategory category, String title, int listSize, String selectedCategoryName, String selectedDesignID) {
		super(context);
		this.context = context;
		this.category = category;
		this.title = title;
		this.listSize = listSize;
		this.selectedCategoryName = selectedCategoryName;
		this.selectedDesignID = selectedDesignID;
	}

	/** 表示処理 */
	protected void onBindView(View view) {

		super.onBindView(view);

		String language = context.getResources().getConfiguration().locale.getLanguage();

		// カートアイコン
		ImageView cartIcon = (ImageView) view.findViewById(R.id.design_category_cart_image);
		// カテゴリ名
		TextView name = (TextView) view.findViewById(R.id.design_subcategory_name);
		// デザイン数
		TextView designNum = (TextView) view.findViewById(R.id.design_subcategory_num);

		if (category != null) {
			// カテゴリが存在するとき
			// 未購入フラグ
			boolean buyable = false;
			SharedPreferences sp = context.getSharedPreferences("design",0);

			// デザインの購入状態を確認：有料デザインに未購入のものが1つでもあれば購入可能
			boolean isAllDesignPay = true;
			// Each paid design whose purchase flag is unset makes the row buyable, and any design
			// that is not paid clears isAllDesignPay.
			for (Design design : category.getDesignList()) {
				if (design.getPayType() == Design.PayType.PAY) {
					boolean designPrefFlag = sp.getBoolean(design.getDesignPayID(), false);
					if (!designPrefFlag) {
						buyable = true;
					}
				} else {
					isAllDesignPay = false;
				}
			}
			// カテゴリ購入状態を確認：デザインがすべて有料のときはスキップ
			if (!isAllDesignPay) {
				// The category's own purchase flag counts only when some design is not paid. For
				// example, two paid designs both bought plus one free design, in a paid category
				// not yet bought, still leave the cart shown.
				if (category.getPayType().equals(SubCategory.CategoryPayType.PAY)) {
					boolean categoryPrefFlag = sp.getBoolean(category.getCategoryPayID(), false);
					if (!categoryPrefFlag) {
						buyable = true;
					}
				}
			}

			if (!buyable) {
				// 取得可能なものがなければ非表示にする
					cartIcon.setVisibility(View.INVISIBLE);
			}
			name.setText(category.getCategoryName(language));

			designNum.setText(makeDesignNum(category.getDesignList().size()));

			//選択カテゴリと表示されているサブカテゴリ名が等しい場合、チェックアイコン表示
			if (selectedCategoryName != null && selectedCategoryName.equals(category.getCategoryName(language))) {
				for (Design d : category.getDesignList()) {
					if (d.getDesignID().equals(selectedDesignID)) {
						ImageView checkIcon = (ImageView) view.findViewById(R.id.design_category_checkbox_image);
						checkIcon.setImageResource(R.drawable.checkmark);
						break;
					}
				}
			}

		} else {
			// カテゴリが存在しないとき（デフォルトカテゴリ）
			// カートアイコンを表示しない
			cartIcon.setVisibility(View.INVISIBLE);

			// カテゴリ名をセット
			name.setText(title);
			designNum.setText(makeDesignNum(listSize));

			//選択カテゴリがデフォルトカテゴリの場合、チェックアイコン表示
			if(selectedCategoryName == null || selectedCategoryName.equals("") || selectedCategoryName.equals(title)){
				ImageView checkIcon = (ImageView) view.findViewById(R.id.design_category_checkbox_image);
				checkIcon.setImageResource(R.drawable.checkmark);
			}

		}
	}

	/** デザイン数の文字列作成（【xx】） */
	private String makeDesignNum(int listSize){
		// For example, 12 gives "【12】".
		StringBuffer titleBuf = new StringBuffer();
		titleBuf.append("【");
		titleBuf.append(listSize);
		titleBuf.append("】");

		return titleBuf.toString();
	}

}
