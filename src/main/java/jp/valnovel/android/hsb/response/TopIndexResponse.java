/*
 * Adds to Response one int per top-screen section, each with a plain getter and setter. The class
 * only stores the numbers, so the code that reads a value decides whether it is a count or an
 * on/off flag.
 */
package jp.valnovel.android.hsb.response;

public class TopIndexResponse extends Response {
	/**
	 * Ints default to 0, so a section that is never set reads as 0 rather than as missing, and the
	 * two cases cannot be told apart here.
	 */
	private int pickup;
	private int photobook;
	private int videoplayer;
	private int mphoto;
	private int store;
	private int blog;
	private int video;
	private int news;
	private int schedule;
	private int music;
	private int radio;
	
	public int getPickup() {
		return pickup;
	}
	public void setPickup(int pickup) {
		this.pickup = pickup;
	}
	public int getPhotobook() {
		return photobook;
	}
	public void setPhotobook(int photobook) {
		this.photobook = photobook;
	}
	public int getVideoplayer() {
		return videoplayer;
	}
	public void setVideoplayer(int videoplayer) {
		this.videoplayer = videoplayer;
	}
	public int getMphoto() {
		return mphoto;
	}
	public void setMphoto(int mphoto) {
		this.mphoto = mphoto;
	}
	public int getStore() {
		return store;
	}
	public void setStore(int store) {
		this.store = store;
	}
	public int getBlog() {
		return blog;
	}
	public void setBlog(int blog) {
		this.blog = blog;
	}
	public int getVideo() {
		return video;
	}
	public void setVideo(int video) {
		this.video = video;
	}
	public int getNews() {
		return news;
	}
	public void setNews(int news) {
		this.news = news;
	}
	public int getSchedule() {
		return schedule;
	}
	public void setSchedule(int schedule) {
		this.schedule = schedule;
	}
	public int getMusic() {
		return music;
	}
	public void setMusic(int music) {
		this.music = music;
	}
	public int getRadio() {
		return radio;
	}
	public void setRadio(int radio) {
		this.radio = radio;
	}
	
	
}
