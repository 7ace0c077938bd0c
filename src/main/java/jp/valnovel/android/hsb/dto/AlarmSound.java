/*
 * Sound entry for an alarm with its file, version, update time, price, purchase and read state,
 * member requirement and display text. Only some fields have setters, so version, updated_at,
 * is_read and is_need_member can only be read. getIs_need_mmenber returns is_need_member.
 */
package jp.valnovel.android.hsb.dto;

public class AlarmSound {
	String title;
	String sound_id;
	String file;// sound resource
	int version;
	String updated_at;
	String purchase_status;
	String price;
	/**
	 * The download state has both a getter and a setter, so it can be tracked locally.
	 */
	boolean isDownloaded;
	/**
	 * type is the only int field here that has both a getter and a setter.
	 */
	int type;
	int is_need_member;
	int is_read;
	String text;
	public String getUpdated_at(){
		return updated_at;
	}
	public int getVersion(){
		return version;
	}
	public boolean getDownloadStatus(){
		return isDownloaded;
	}
	public void setDownloadStatus(boolean isDownloaded){
		this.isDownloaded = isDownloaded;
	}
	public int getType(){
		return type;
	}
	public void setType(int type){
		this.type = type;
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
	public String getSound_id() {
		return sound_id;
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
	public void setSound_id(String sound_id) {
		this.sound_id = sound_id;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getIs_need_mmenber() {
		return is_need_member;
	}
	public String getPurchase_status() {
		return purchase_status;
	}
	public void setPurchase_status(String purchase_status) {
		this.purchase_status = purchase_status;
	}
}
