/*
 * Voice entry for an alarm, built like AlarmSound but without its type field: file, version,
 * update time, price, purchase and read state, member requirement and text.
 */
package jp.valnovel.android.hsb.dto;

public class AlarmVoice {
	String title;
	String voice_id;
	String file;// voice resource
	int version;
	String updated_at;
	String purchase_status;
	String price;
	/**
	 * This flag and the string fields have setters, but version, updated_at, is_read and
	 * is_need_member can only be read.
	 */
	boolean isDownloaded;
	int is_need_member;
	int is_read;
	String text;
	public String getUpdated_at() {
		return updated_at;
	}
	public int getVersion() {
		return version;
	}
	public boolean getDownloadStatus() {
		return isDownloaded;
	}
	public void setDownloadStatus(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}
	public int getIs_read() {
		return is_read;
	}
	public String getFile() {
		return file;
	}
	public String getPrice() {
		return price;
	}
	public String getText() {
		return text;
	}
	public String getTitle() {
		return title;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Returns is_need_member.
	 */
	public int getIs_need_mmember() {
		return is_need_member;
	}
	public String getPurchase_status() {
		return purchase_status;
	}
	public String getVoice_id() {
		return voice_id;
	}
	public void setVoice_id(String voice_id) {
		this.voice_id = voice_id;
	}
	public void setPurchase_status(String purchase_status) {
		this.purchase_status = purchase_status;
	}
}
