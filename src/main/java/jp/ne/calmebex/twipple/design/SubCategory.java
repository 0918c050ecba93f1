/*
 * Serializable model of a design subcategory, filled by setters from integer codes, strings and a
 * design list, and read back by language-aware getters. The int setters map numeric codes to enums
 * and ignore unknown codes, so the earlier value (null at first) stays. setDesignList also derives
 * salesType from the pay type of the first design and logs any later design that disagrees.
 * getCategoryName, getPaidPrice and getNotes return the Japanese value only for the language
 * string "ja" and the English value otherwise.
 */
package jp.ne.calmebex.twipple.design;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.ne.calmebex.twipple.common.MyLog;

/**
 * 青色で塗りつぶされている部分（サブカテゴリ部分)
 *
 */
public class SubCategory implements Serializable{

	/**
	 * Fixed value so serialized instances stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = -8886076899928910182L;

	/**
	 * 表示タイプ
	 * １．一つのセルを選択したら、ある程度中身が表示される（複数カテゴリ）タイプ
	 * ２．一つのセルを押したら、カテゴリが表示されるタイプ
	 */
	public enum DisplayType{
		ONE_CELL_SOME_CATEGORY,
		ONE_CELL_ONE_CATEGORY,
	}
	
	/**
	 * カテゴリが有料か無料かのタイプ
	 *
	 */
	public enum CategoryPayType{
		PAY,
		FREE,
		END_OF_SALE,
	}
	
	/**
	 * カテゴリが対象とするタイプ
	 *
	 */
	public enum CategoryTargetPayType{
		PAY,
		FREE,
		BOTH
	}

	/**
	 * 販売形態（無料デザインのみならSTOCK_UP、それ以外はSET）
	 */
	public enum SalesType{
		STOCK_UP,
		SET
	}
	
	//デザインカテゴリの名称(日本語)＊必須項目
	private String designCategoryName_ja;
	
	//デザインカテゴリの名称(en)＊必須項目
	private String designCategoryName_en;
	
	//デザイン選択時の表示種別＊必須項目
	private DisplayType displayType;

	//デザイン種別＊必須項目(不要)
	private CategoryPayType payType;
	
	//カテゴリターゲット種別＊必須項目
	private CategoryTargetPayType targetPayType;

	//セールスタイプ
	private SalesType salesType;
	
	//androidアイテムＩＤ＊必須項目
	//有料時にのみ有効
	private String categoryPayID;
	
	//有料時の値段(円)
	private String paidCategoryPriceYen;
	
	//有料時の値段($)
	private String paidCategoryPriceDollar;
	
	//デザインリスト
	private List<Design> designList;
	
	//注意事項の日本語
	private String notes_ja;
	
	//注意事項の英語
	private String notes_en;

	public void setDesignCategoryName_ja(String designCategoryName_ja) {
		this.designCategoryName_ja = designCategoryName_ja;
	}

	public String getDesignCategoryName_ja() {
		return designCategoryName_ja;
	}

	public void setDesignCategoryName_en(String designCategoryName_en) {
		this.designCategoryName_en = designCategoryName_en;
	}

	public String getDesignCategoryName_en() {
		return designCategoryName_en;
	}
	
	/**
	 * Code 0 gives ONE_CELL_SOME_CATEGORY and 1 gives ONE_CELL_ONE_CATEGORY; any other code leaves
	 * the field unchanged.
	 */
	public void setDisplayType(int displayType) {
		switch (displayType) {
		case 0:
			this.displayType = DisplayType.ONE_CELL_SOME_CATEGORY;
			break;
		case 1:
			this.displayType = DisplayType.ONE_CELL_ONE_CATEGORY;
			break;
		}
	}

	public DisplayType getDisplayType() {
		return displayType;
	}

	/**
	 * Code 0 gives FREE, 1 PAY and 2 END_OF_SALE, which is not the enum's declaration order, so
	 * ordinal() cannot stand in for these codes.
	 */
	public void setPayType(int designCategoryPaid) {
		switch (designCategoryPaid) {
		case 0:
			this.payType = CategoryPayType.FREE;
			break;
		case 1:
			this.payType = CategoryPayType.PAY;
			break;
		case 2:
			this.payType = CategoryPayType.END_OF_SALE;
			break;
		}
	}

	public CategoryPayType getPayType() {
		return payType;
	}

	public void setCategoryPayID(String androidCategoryPaid) {
		this.categoryPayID = androidCategoryPaid;
	}

	public String getCategoryPayID() {
		return categoryPayID;
	}
	
	/**
	 * The first design decides salesType, FREE giving STOCK_UP and anything else SET; later
	 * designs are only checked. For example, [FREE, PAY] gives STOCK_UP with one error log. An
	 * empty list leaves salesType as it was.
	 */
	public void setDesignList(List<Design> designList) {
		this.designList = designList;
		
		SalesType salesType = null;
		if(!designList.isEmpty()){
			Iterator<Design> iterator = designList.iterator();
			while(iterator.hasNext()){
				Design design = iterator.next();
				if(salesType == null){
					if(design.getPayType() == Design.PayType.FREE){
						salesType = SalesType.STOCK_UP;
					}else{
						salesType = SalesType.SET;
					}
				}else{
					// Only FREE and PAY designs are compared; a mismatch is logged and salesType
					// keeps its first value.
					if((design.getPayType() == Design.PayType.FREE && (salesType == SalesType.SET)) ||
					   design.getPayType() == Design.PayType.PAY && (salesType == SalesType.STOCK_UP)){
						MyLog.e("Twipple", "payType is inconsistent.");
					}
				}
			}
			setSalesType(salesType);
		}
	}

	public List<Design> getDesignList() {
		return designList;
	}

	public void setSalesType(SalesType salesType) {
		this.salesType = salesType;
	}

	public SalesType getSalesType() {
		return salesType;
	}

	public void setPaidCategoryPriceYen(String paidCategoryPriceYen) {
		this.paidCategoryPriceYen = paidCategoryPriceYen;
	}

	public String getPaidCategoryPriceYen() {
		return paidCategoryPriceYen;
	}

	public void setPaidCategoryPriceDollar(String paidCategoryPriceDollar) {
		this.paidCategoryPriceDollar = paidCategoryPriceDollar;
	}

	public String getPaidCategoryPriceDollar() {
		return paidCategoryPriceDollar;
	}

	/**
	 * The match must be exactly "ja"; null, "ja_JP" and every other value get the English name.
	 */
	public String getCategoryName(String language) {
		String categoryName;
		if(language != null && language.equals(Locale.JAPANESE.toString())){
			categoryName = getDesignCategoryName_ja();
		}else{
			categoryName = getDesignCategoryName_en();
		}
		return categoryName;
	}

	public String getPaidPrice(String language) {
		String paidPrice;
		if(language != null && language.equals(Locale.JAPANESE.toString())){
			paidPrice = getPaidCategoryPriceYen();
		}else{
			paidPrice = getPaidCategoryPriceDollar();
		}
		return paidPrice;
	}
	
	public String getNotes(String language) {
		String notes;
		if(language != null && language.equals(Locale.JAPANESE.toString())){
			notes = notes_ja;
		}else{
			notes = notes_en;
		}
		return notes;
	}

	public void setNotes_ja(String notes_ja){
		this.notes_ja = notes_ja;
	}
	
	public void setNotes_en(String notes_en){
		this.notes_en = notes_en;
	}

	public CategoryTargetPayType getTargetPayType() {
		return targetPayType;
	}

	/**
	 * Code 0 gives BOTH, 1 PAY and 2 FREE, the reverse of the declaration order; any other code
	 * leaves the field unchanged.
	 */
	public void setTargetPayType(int targetPayType) {
		switch (targetPayType) {
		case 0:
			this.targetPayType = CategoryTargetPayType.BOTH;
			break;
		case 1:
			this.targetPayType = CategoryTargetPayType.PAY;
			break;
		case 2:
			this.targetPayType = CategoryTargetPayType.FREE;
			break;
		}
	}

	/**
	 * Lists every field on its own line; designList is printed through List.toString, which calls
	 * toString on each Design.
	 */
	public String toString(){
		
		StringBuffer str = new StringBuffer();
		str.append(" -designCategoryName_ja:" + designCategoryName_ja + "\n");
		str.append(" -designCategoryName_en:" + designCategoryName_en + "\n");
		str.append(" -displayType:" + displayType + "\n");
		str.append(" -payType:" + payType + "\n");
		str.append(" -targetPayType:" + targetPayType + "\n");
		str.append(" -salesType:" + salesType + "\n");
		str.append(" -categoryPayID:" + categoryPayID + "\n");
		str.append(" -paidCategoryPriceYen:" + paidCategoryPriceYen + "\n");
		str.append(" -paidCategoryPriceDollar:" + paidCategoryPriceDollar + "\n");
		str.append(" -designList:" + designList + "\n");
		str.append(" -notes_ja:" + notes_ja + "\n");
		str.append(" -notes_en:" + notes_en + "\n");
		
		return str.toString();
	}
}
