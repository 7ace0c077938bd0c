/*
 * Detail of one photobook image: ids, image and thumbnail URLs, comment and like totals, delete
 * flag, user coin and like counts, and time strings. It can also hold the current, next and
 * previous entries as nested PhotoBookItemDetail objects, plus a list of photobook ids. This lets
 * one object describe a position within a sequence of images.
 */
package jp.valnovel.android.hsb.dto;

import java.util.ArrayList;

public class PhotoBookItemDetail {
	int photobook_id;
	String image_url;
	String thumb_url;
	int comment_total;
	int artist_id;
	int delete_flag;
	int like_total;
	/**
	 * Each IdHolder wraps a single photobook id.
	 */
	ArrayList<IdHolder> photobook_ids;
	/**
	 * These three nested entries have getters but no setters here.
	 */
	PhotoBookItemDetail current_photobook;
	PhotoBookItemDetail next_photobook;
	PhotoBookItemDetail prev_photobook;
	int user_coin;
	int user_like_num;
	String updated_at;
	String created_at;
	
	
	public ArrayList<IdHolder> getPhotobook_ids() {
		return photobook_ids;
	}

	public void setPhotobook_ids(ArrayList<IdHolder> photobook_ids) {
		this.photobook_ids = photobook_ids;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public int getPhotobook_id() {
		return photobook_id;
	}

	public void setPhotobook_id(int photobook_id) {
		this.photobook_id = photobook_id;
	}
	
	public int getLike_total() {
		return like_total;
	}

	public void setLike_total(int like_total) {
		this.like_total = like_total;
	}

	public int getComment_total() {
		return comment_total;
	}

	public void setComment_total(int comment_total) {
		this.comment_total = comment_total;
	}
	
	public int getArtist_id() {
		return artist_id;
	}

	public int getDelete_flag() {
		return delete_flag;
	}
	/**
	 * getCreateTime and getUpdateTime return the raw strings without parsing them.
	 */
	public String getCreateTime(){
		return created_at;
	}
	public String getUpdateTime(){
		return updated_at;
	}
	public int getUserCoin(){
		return user_coin;
	}
	public PhotoBookItemDetail getCurrentPhotoBookItemDetail(){
		return current_photobook;
	}
	public PhotoBookItemDetail getNextPhotoBookItemDetail(){
		return next_photobook;
	}
	public PhotoBookItemDetail getPreviousPhotoBookItemDetail(){
		return prev_photobook;
	}

	public void setUserCoin(int userCoin) {
		user_coin = userCoin;
	}
	public int getUser_like_num() {
		return user_like_num;
	}

	public void setUser_like_num(int user_like_num) {
		this.user_like_num = user_like_num;
	}

	/**
	 * IdHolder is a non-static inner class, so each instance is tied to an enclosing
	 * PhotoBookItemDetail.
	 */
	public class IdHolder{
		int photobook_id;

		public int getPhotobook_id() {
			return photobook_id;
		}

		public void setPhotobook_id(int photobook_id) {
			this.photobook_id = photobook_id;
		}
		
	}
}
