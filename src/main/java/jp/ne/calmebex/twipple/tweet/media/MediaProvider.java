/*
 * Ten constants with no fields or methods; only their names and ordinals tell them apart.
 */
package jp.ne.calmebex.twipple.tweet.media;

/**
 * 画像アップロード先プロバイダ
 */
public enum MediaProvider {
	TWITTER,
	IMG_LY,
	PLIXI,
	LOCKERZ,
	TWIPPLE,
	TWITGOO,
	TWITPIC,
	YFROG,
	MOBYPICTURE,
	POSTEROUS
};
