/*
 * A mutable holder for the five style values, all plain strings with setters, so one object can be
 * filled field by field and then sent.
 */
package jp.valnovel.android.hsb.dto;

/**
 * The bubble style sent with a chat message and read back as its container. Colours are "#rrggbb",
 * border_type the frame picture type, font_size a size type such as "S", and extra_type "1" for a
 * message sent without the style bar.
 */
public class MsgStyle {
	/**
	 * Nothing here validates these strings; a malformed colour or size passes through unchanged,
	 * and an unset field stays null.
	 */
	String bg_color;
	String border_type;
	String font_color;
	String font_size;
	String extra_type;

	public String getBg_color() {
		return bg_color;
	}

	public void setBg_color(String bg_color) {
		this.bg_color = bg_color;
	}

	public String getBorder_type() {
		return border_type;
	}

	public void setBorder_type(String border_type) {
		this.border_type = border_type;
	}

	public String getFont_color() {
		return font_color;
	}

	public void setFont_color(String font_color) {
		this.font_color = font_color;
	}

	public String getFont_size() {
		return font_size;
	}

	public void setFont_size(String font_size) {
		this.font_size = font_size;
	}

	public String getExtra_type() {
		return extra_type;
	}

	public void setExtra_type(String extra_type) {
		this.extra_type = extra_type;
	}
}
