/*
 * Picks an image format by comparing the first bytes of the data with each format's file
 * signature, in the order GIF, JPEG, PNG, BMP, and falls back to UNKNOWN when none matches.
 */
package jp.ne.calmebex.twipple;

/**
 * 画像データの先頭バイトから形式を判定する。
 */
public class ImageType {

	/**
	 * 画像形式。toString は "gif"、"jpg"、"png"、"bmp"、判定できなければ "unknown"。
	 */
	public enum Format {
		GIF("gif"),
		JPG("jpg"),
		PNG("png"),
		BMP("bmp"),
		UNKNOWN("unknown");

		private final String name;

		private Format(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	private ImageType() {
	}

	/**
	 * @param data 画像データ(null や短いデータは UNKNOWN)
	 * @return 判定した形式。null は返さない
	 */
	public static Format getFormat(byte[] data) {
		// The GIF and PNG checks read four bytes, so shorter input is rejected here; for example,
		// a 3-byte array that starts with a JPEG marker still gives UNKNOWN.
		if (data == null || data.length < 4) {
			return Format.UNKNOWN;
		}
		if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8') {
			return Format.GIF;
		}
		// Masking with 0xff turns the signed byte into 0..255, so it can be compared with unsigned
		// values such as 0xff and 0xd8.
		if ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
			return Format.JPG;
		}
		if ((data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			return Format.PNG;
		}
		if (data[0] == 'B' && data[1] == 'M') {
			return Format.BMP;
		}
		return Format.UNKNOWN;
	}
}
