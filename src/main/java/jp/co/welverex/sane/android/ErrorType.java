/*
 * Failure reasons passed to AdListener.onFailedToReceiveAd. The ad script selects one by its
 * position in this declaration order, so reordering changes which reason is reported.
 */
package jp.co.welverex.sane.android;

public enum ErrorType {
	NETWORK_ERROR("Network error occured."), NO_FILL("No ad to fill."), MEDIATION_NO_FILL(
			"No ad to fill from ad networks"), INVALID_REQUEST(
			"Invalid ad request."), INTERNAL_ERROR("Internal error occured.");
	
	private String errorString;
	
	private ErrorType(String returnStr) {
		errorString = returnStr;
	}
	
	@Override
	public final String toString() {
		return this.errorString;
	}
}
