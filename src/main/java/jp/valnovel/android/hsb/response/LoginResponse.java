/*
 * Handles the login reply. On status STATUS_OK it copies the user id, token, top image URL and
 * email into MATConfig statics, saves the id and token through DataStoreUtil, then opens
 * MainActivity. PurchaseBase later attaches those same statics to its requests.
 */
package jp.valnovel.android.hsb.response;

import android.content.Intent;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;

public class LoginResponse implements ResponseListener {
    private BaseActivity base;
    private String email;
    private String password;
    private int type;

    public LoginResponse(BaseActivity base,
                         String email, String password) {
        this.base = base;
        this.email = email;
        this.password = password;
        // This is the only assignment of type, so the fb_login extra is always added.
        this.type = 1;
    }

    @Override
    public void onResponse(String result) {
        UserRegistResponse res = GsonUtils.string2Obj(result, UserRegistResponse.class);
        // An unparsable reply or any other status changes no state and launches nothing.
        if (res != null && res.getStatus().equals(
                Response.STATUS_OK)) {
            MATConfig.USER_ID = res.getUser_id();
            MATConfig.USER_TOKEN = res.getUser_token();
            MATConfig.TOP_IMAGE_URL = res.getTop_img_url();
            MATConfig.USER_EMAIL = res.getUser_email();
            //最初のログイン情報として、保存する
            if (MATConfig.USER_ID != null && MATConfig.USER_TOKEN != null) {
                DataStoreUtil ds = DataStoreUtil.getInstance(base);
                ds.setDataInDb("tag_userid", MATConfig.USER_ID);
                ds.setDataInDb("tag_usertoken", MATConfig.USER_TOKEN);
                ds.writeIntToDb("tag_facebook_login", 1);
            }

            Intent intent = new Intent();
            //ログインタイプ指定する
            if(type==1){
                intent.putExtra("fb_login",1);
            }
            MainActivity.launch(base, intent);
        }
    }
}
