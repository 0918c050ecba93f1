/*
 * Serializable holder for a design's ID, its name and an int ID of its thumbnail colour image, set
 * and read through plain accessors with no checks.
 */
package jp.ne.calmebex.twipple.design;

import java.io.Serializable;

public class SimpleColorDesign implements Serializable{
	
	/**
	 * Kept at 1 so that instances serialized earlier still deserialize while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	//デザインID
	private String designID;

	//デザインの名称
	private String designName;
	
	//デザインのサムネイルとなる画像（色)のID
	private int designThumnnailImageID;
	
	//********************
	//getter & setter
	//********************

	public void setDesignID(String designID) {
		this.designID = designID;
	}

	public void setDesignName(String designName) {
		this.designName = designName;
	}

	public void setDesignThumnnailImageID(int designThumnnailImageID) {
		this.designThumnnailImageID = designThumnnailImageID;
	}

	public String getDesignID() {
		return designID;
	}

	public String getDesignName() {
		return designName;
	}

	public int getDesignThumnnailImageID() {
		return designThumnnailImageID;
	}
}
