/*
 * Enumerates three profile image sizes, each carrying the lowercase token that getName returns.
 */
package jp.ne.calmebex.twipple.profile;

public enum ProfileImageSize {
	BIGGER("bigger"),
	NORMAL("normal"),
	MINI("mini");
	private String name;
	ProfileImageSize(String name){
		this.name = name;
	}

	public String getName(){
		return this.name;
	}

}
