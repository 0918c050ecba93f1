/*
 * Wraps java.util.Base64 for raw bytes and adds Java serialization on top, so a Serializable
 * object can be kept as one Base64 string and rebuilt later. encodeObject serializes and then
 * calls encodeBytes. decodeToObject calls decode and then deserializes, so the two are meant to be
 * used as a pair.
 */
package jp.ne.calmebex.twipple.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 標準の Base64 (改行なし) と、Serializable オブジェクトの Base64 文字列への変換。
 */
public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * @throws IOException 正しい Base64 でない場合
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			// The MIME decoder skips characters outside the Base64 alphabet, such as line breaks,
			// so wrapped input still decodes. Bad padding still raises IllegalArgumentException.
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			// Rewrapped so callers handle one checked exception for both malformed text and stream
			// errors.
			throw new IOException(e);
		}
	}

	/**
	 * オブジェクトを Java シリアライズして Base64 文字列にする。
	 */
	public static String encodeObject(Serializable serializableObject) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		try {
			oos.writeObject(serializableObject);
		} finally {
			// Closing flushes any bytes the object stream still buffers, so baos is complete
			// before it is read on the next line.
			oos.close();
		}
		return encodeBytes(baos.toByteArray());
	}

	/**
	 * encodeObject で作った文字列からオブジェクトを復元する。
	 */
	public static Object decodeToObject(String encodedObject) throws IOException, ClassNotFoundException {
		// The ObjectInputStream constructor reads the serialization header, so bytes that are not
		// a serialized stream fail here with an IOException before readObject runs.
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(decode(encodedObject)));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}
}
