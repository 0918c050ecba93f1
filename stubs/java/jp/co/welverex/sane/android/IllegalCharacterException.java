// Stand-in for a missing class of the in-tree welverex banner SDK (no registry serves the SDK);
// thrown when an attribute key holds a character it may not.
package jp.co.welverex.sane.android;

public class IllegalCharacterException extends Exception {
	private static final long serialVersionUID = 1L;

	public IllegalCharacterException(String message) {
		super(message);
	}
}
