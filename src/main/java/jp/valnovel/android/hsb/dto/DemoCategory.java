/*
 * A read-only pair of a title and an image address, with no setters.
 */
package jp.valnovel.android.hsb.dto;

/**
 * The category of a play list: its title and image.
 */
public class DemoCategory {
	String title;
	String image;

	public String getTitle() {
		return title;
	}

	public String getImage() {
		return image;
	}
}
