/*
 * Describes a message frame's look through a color enum, a picture enum, a repeatable region and
 * an image path template. getImagePath substitutes the color name into the stored path on each
 * call, and clone makes a shallow copy that shares the same DRect.
 */
package jp.valnovel.android.hsb.dto.talk;

import android.text.TextUtils;

import java.io.Serializable;

import jp.valnovel.android.hsb.FrameConfig;
import jp.valnovel.android.hsb.util.DRect;

/**
 * 框样式
 * 
 */
public class FrameStyle implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private FrameConfig.FrameColorEnum colorEnum;
	private FrameConfig.FramePicEnum picEnum;
	private DRect repeatRect;// 可重复矩形
	private String imagePath;// 图片地址

	public FrameConfig.FrameColorEnum getColorEnum() {
		return colorEnum;
	}

	public void setColorEnum(FrameConfig.FrameColorEnum colorEnum) {
		this.colorEnum = colorEnum;
	}

	public FrameConfig.FramePicEnum getPicEnum() {
		return picEnum;
	}

	public void setPicEnum(FrameConfig.FramePicEnum picEnum) {
		this.picEnum = picEnum;
	}

	public DRect getRepeatRect() {
		return repeatRect;
	}

	public void setRepeatRect(DRect repeatRect) {
		this.repeatRect = repeatRect;
	}

	/**
	 * 将路径中的 "ffffff" 替换为颜色名(无颜色时为 "white")
	 */
	public String getImagePath() {
		// A null or empty path yields "" whatever the color. Otherwise every "ffffff" is replaced,
		// so with no color set "frame_ffffff.png" becomes "frame_white.png". The stored path
		// itself is never changed.
		String result = TextUtils.isEmpty(imagePath) ? "" : imagePath
				.replace("ffffff", colorEnum != null ? colorEnum.getsName()
						: "white");
		return result;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	@Override
	public FrameStyle clone() throws CloneNotSupportedException {
		FrameStyle fs = new FrameStyle();
		// repeatRect is shared rather than copied, so changing the DRect through either the
		// original or the clone affects both.
		fs.repeatRect = repeatRect;
		fs.imagePath = imagePath;
		fs.colorEnum = colorEnum;
		fs.picEnum = picEnum;
		return fs;
	}
}
