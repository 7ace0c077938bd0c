/*
 * Bundles a text size enum, a text color string and a FrameStyle into one message style. clone
 * copies the FrameStyle through its own clone, while the enum and string are shared.
 */
package jp.valnovel.android.hsb.dto.talk;

import java.io.Serializable;

import jp.valnovel.android.hsb.FrameConfig;

public class MsgStyleModel implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private FrameConfig.FrameTxtSizeTypeEnum txtSizeType;// 字体大小
	private FrameStyle frameStyle;// 框样式
	private String txtColor;

	public FrameConfig.FrameTxtSizeTypeEnum getTxtSizeType() {
		return txtSizeType;
	}

	public void setTxtSizeType(FrameConfig.FrameTxtSizeTypeEnum txtSizeType) {
		this.txtSizeType = txtSizeType;
	}

	public FrameStyle getFrameStyle() {
		return frameStyle;
	}

	public void setFrameStyle(FrameStyle frameStyle) {
		this.frameStyle = frameStyle;
	}

	public String getTxtColor() {
		return txtColor;
	}

	public void setTxtColor(String txtColor) {
		this.txtColor = txtColor;
	}

	@Override
	public MsgStyleModel clone() throws CloneNotSupportedException {
		MsgStyleModel model = new MsgStyleModel();
		// Cloning the FrameStyle stops edits to the copy's frame fields from reaching the
		// original. The nested DRect is still shared, because FrameStyle.clone copies it by
		// reference.
		model.frameStyle = frameStyle == null ? null : frameStyle.clone();
		model.txtColor = txtColor;
		model.txtSizeType = txtSizeType;
		return model;
	}
}
