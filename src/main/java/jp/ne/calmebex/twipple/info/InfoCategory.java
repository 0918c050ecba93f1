package jp.ne.calmebex.twipple.info;

import java.io.Serializable;
import java.util.List;

/**
 * おしらせカテゴリを保持するデータクラス
 */
public class InfoCategory implements Serializable {

	/** カテゴリ名 */
	private String categoryName;
	
	/** お知らせリスト */
	private List<Info> infoList;
	
	/** シリアライズ */
	private static final long serialVersionUID = 1L;
	
	/**
	 * コンストラクタ
	 */
	public InfoCategory() {
		
	}
	
	/**
	 * コンストラクタ
	 * @param categoryName カテゴリ名
	 * @param infoList お知らせリスト
	 */
	public InfoCategory(String categoryName, List<Info> infoList) {
		this.setCategoryName(categoryName);
		this.setInfoList(infoList);
	}
	
	/**
	 * カテゴリ名を取得する。
	 * @return カテゴリ名
	 */
	public String getCategoryName() {
		return categoryName;
	}

	/**
	 * カテゴリ名をセットする。
	 * @param categoryName カテゴリ名
	 */
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	/**
	 * お知らせリストを取得する。
	 * @return お知らせリスト
	 */
	public List<Info> getInfoList() {
		return infoList;
	}

	/**
	 * お知らせリストをセットする。
	 * @param infoList お知らせリスト
	 */
	public void setInfoList(List<Info> infoList) {
		this.infoList = infoList;
	}
	
	/**
	 * プリントデバック用
	 */
	@Override
    public String toString() {
        // infoList must be set before this runs, because the no-argument constructor leaves it
        // null. Lists built by InfoConvertor.convert always have at least one item.
        StringBuffer sb = new StringBuffer();
        sb.append("categoryName:" + this.categoryName + "\n");
        sb.append("infoList:[\n");
        for (Info currentInfo : this.infoList) {
            sb.append(currentInfo.toString());
        }
        sb.append("]\n");
        return sb.toString();
    }
}
