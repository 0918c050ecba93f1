/*
 * Holds a top category's Japanese and English names together with its list of SubCategory entries,
 * and picks which name to show from a language code; each field is null until its setter is
 * called.
 */
package jp.ne.calmebex.twipple.design;

import java.util.List;
import java.util.Locale;

/**
 * カテゴリ情報保持
 */
public class Category {

	private String topCategoryName_ja = null;
	private String topCategoryName_en = null;
	private List<SubCategory> subCategory = null;

	public void setTopCategoryName_ja(String topCategoryName_ja) {
		this.topCategoryName_ja = topCategoryName_ja;
	}

	public String getTopCategoryName_ja() {
		return topCategoryName_ja;
	}

	public void setTopCategoryName_en(String topCategoryName_en) {
		this.topCategoryName_en = topCategoryName_en;
	}

	public String getTopCategoryName_en() {
		return topCategoryName_en;
	}

	public void setSubCategory(List<SubCategory> subCategoryList) {
		this.subCategory = subCategoryList;
	}

	public List<SubCategory> getSubCategory() {
		return subCategory;
	}

	public String getCategoryName(String language) {
		String categoryName;
		// Only an exact match with Locale.JAPANESE.toString(), which is "ja", picks the Japanese
		// name; null, "ja_JP", "en" or any other value falls back to the English name.
		if (language != null && language.equals(Locale.JAPANESE.toString())) {
			categoryName = getTopCategoryName_ja();
		} else {
			categoryName = getTopCategoryName_en();
		}
		return categoryName;
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("-topCategoryName_ja:" + topCategoryName_ja + "\n");
		str.append("-topCategoryName_en:" + topCategoryName_en + "\n");
		// Prints through the list's own toString, or the word null when no list was set.
		str.append("-subCategory:" + subCategory + "\n");
		return str.toString();
	}
}
