/*
 * Reply for a like action, carrying two counts, user_like_num and object_like_num, alongside the
 * common Response fields; both read 0 when unset.
 */
package jp.valnovel.android.hsb.response;

public class PraiseResponse extends Response {
    /**
     *user_like_num return by the api
     */
    private int  user_like_num;

    /**
     *object_like_num return by the api
     */
    private int  object_like_num;

    public int getUser_like_num() {
        return user_like_num;
    }

    public void setUser_like_num(int user_like_num) {
        this.user_like_num = user_like_num;
    }

    public int getObject_like_num() {
        return object_like_num;
    }

    public void setObject_like_num(int object_like_num) {
        this.object_like_num = object_like_num;
    }
}
