/*
 * Reply holding a single Blog under detail, alongside the common Response fields.
 */
package jp.valnovel.android.hsb.response;

import jp.valnovel.android.hsb.dto.Blog;

public class BlogDetailResponse extends Response {

	Blog detail;

	public Blog getDetail() {
		return detail;
	}

	public void setDetail(Blog detail) {
		this.detail = detail;
	}
}
