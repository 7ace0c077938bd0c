/*
 * One text field; the getter returns null when the reply carries no description.
 */
package jp.valnovel.android.hsb.response;

/**
 * Reply to a change of the user's self introduction: the text as stored.
 */
public class UpdateDescriptionResponse extends Response {
	private String description;

	public String getDescription() {
		return description;
	}
}
