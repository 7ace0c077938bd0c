/*
 * Reply holding blog_list, the Blog entries of a listing, with a getter and setter, alongside the
 * common Response fields.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.Blog;

public class BlogResponse extends Response{
    ArrayList<Blog> blog_list;

    public ArrayList<Blog> getBlog_list() {
        return blog_list;
    }

    public void setBlog_list(ArrayList<Blog> blog_list) {
        this.blog_list = blog_list;
    }
}
