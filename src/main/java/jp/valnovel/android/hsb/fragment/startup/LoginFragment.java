/*
 * Shows the login screen, with email and password fields, Facebook sign-in, and links to the
 * sign-up, forgot-password and contact screens. onCreate clears the in-memory user id and token.
 * init then wires every control to one shared click listener and, when a stored id and token both
 * exist, puts them back into MATConfig and launches MainActivity without waiting for the form.
 * Password login posts to "user/login", and NormalLoginResponse saves the returned credentials
 * before launching MainActivity. Facebook login fetches the Graph user through the host activity
 * and posts to "user/regist". Navigation casts the host to StartActivity, so the fragment must
 * live there.
 */
package jp.valnovel.android.hsb.fragment.startup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.model.GraphUser;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.LoginResponse;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.response.UserRegistResponse;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.FormatCheckUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MyFacebook;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MATAlertDialog;

import org.json.JSONObject;

public class LoginFragment extends Fragment {

    
    /**
     * Host activity, set in onCreate; every network call and stored-value lookup goes through it,
     * so it is null until onCreate has run.
     */
    private BaseActivity mActivity = null;
    private EditText usernameEt;
    private EditText passwordEt;
    /**
     * The email and password fields hold the last trimmed text read from the inputs when a button
     * is pressed.
     */
    private String  email;
    private String  password;
   
    
    /**
     * One listener serves every clickable view and dispatches on the view id, so a new control
     * needs both a setOnClickListener call in init and a case here.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_login_signup:
                    // The stored "has_login" flag picks the sign-up target: when it is set,
                    // SendMailFragment is pushed; when it is unset, StartActivity.back() returns
                    // to the previous screen.
                    boolean hasLogin = DataStoreUtil.getInstance(mActivity)
                            .getBooleanFromDb("has_login", false);
                    if (hasLogin) {
                       toSendMail();
                    } else {
                        ( (StartActivity) mActivity).back();
                    }
                    
                    break;
                case R.id.iv_login_facebook:
                    facebookLogin();
                    break;
                case R.id.tv_forgot_pwd:
                    email = usernameEt.getText().toString().trim();
                    gotoChangePsd(email);
                    break;
                case R.id.iv_login_login:
                    email = usernameEt.getText().toString().trim();
                    password = passwordEt.getText().toString().trim();
                    normalLogin(email,password);
                    break;
                // This case has no break and falls into default, which only breaks, so nothing
                // else runs after toContact.
                case R.id.tv_contact:
                    toContact();                
                default:
                    break;
            }
        }
    };

    private void gotoChangePsd(String email) {
        ((StartActivity) mActivity).turnToNextFragment(new ChangePasswordFragment());
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the static session first means init alone decides, from the stored values,
        // whether a session is restored.
        MATConfig.USER_ID = null;
        MATConfig.USER_TOKEN = null;
        mActivity = (BaseActivity) getActivity();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with a null parent and attachToRoot false, so no layout params come
        // from the container; the fragment manager attaches the returned view.
        View mContextView = LayoutInflater.from(mActivity).inflate(R.layout.login_fragment_layout,
                null, false);

        init(mContextView);
        // A new DataHandler is made on each view creation because an AsyncTask instance can be
        // executed only once; a second execute() on the same instance throws
        // IllegalStateException.
        new DataHandler().startTask();
        return mContextView;
    }

    private void init(View mContextView) {
        usernameEt = (EditText) mContextView.findViewById(R.id.et_login_email);
        passwordEt = (EditText) mContextView.findViewById(R.id.et_login_pwd);

        mContextView.findViewById(R.id.iv_login_signup).setOnClickListener(clickListener);

        mContextView.findViewById(R.id.iv_login_facebook).setOnClickListener(clickListener);

        mContextView.findViewById(R.id.iv_login_login).setOnClickListener(clickListener);

        DTextView tv_contact = (DTextView) mContextView.findViewById(R.id.tv_contact);
        tv_contact.setOnClickListener(clickListener);
        MATHelper.setUnderLineText(tv_contact);
        
        DTextView tv_forgot_password = (DTextView) mContextView
                .findViewById(R.id.tv_forgot_pwd);
        tv_forgot_password.setOnClickListener(clickListener);
        MATHelper.setUnderLineText(tv_forgot_password);

        // For auto-login the stored id and token must both be non-null. A stored
        // "tag_facebook_login" of 1 adds the "fb_login" extra set to 1 to the launch intent, and
        // any other value, including the default 0, leaves it out.
        String userId = DataStoreUtil.getInstance(mActivity)
                .getDataFromDb("tag_userid", null);
        String userToken = DataStoreUtil.getInstance(mActivity)
                .getDataFromDb("tag_usertoken", null);
        int facebook_login = DataStoreUtil.getInstance(mActivity)
                .getIntFromDb("tag_facebook_login", 0);
        if (null != userId && null != userToken) {
            MATConfig.USER_ID = userId;
            MATConfig.USER_TOKEN = userToken;
            Intent intent = new Intent();
            if (facebook_login==1) {
            	intent.putExtra("fb_login", 1);
			}
            MainActivity.launch(mActivity, intent);
        }
    }

    /**
     * The callback gets the Graph user and the Facebook token. A null user only shows a debug
     * toast, and no request is sent.
     */
    private void facebookLogin() {
        // facebook login
        mActivity.fetch_fb_email(new MyFacebook.UserInfoCallback() {

            @Override
            public void obtainUserInfo(GraphUser user, String userToken) {
                if (user != null) {
                    fbLogin(user, userToken);
                } else {
                    MATHelper.showDebugToastMsg(mActivity, "facebook email is null!");
                }
            }
        });
    }

    private void fbLogin(GraphUser user, String userToken) {

        // Facebook sign-in goes to the registration endpoint with regist_type "1", an empty
        // password and user_name, and the Graph user's email and id together with the Facebook
        // token, instead of going to user/login.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("regist_type", String.valueOf(1));
        map.put("artist_id", String.valueOf(MATConfig.ARTIST_ID));
        map.put("email", (String) user.getProperty("email"));
        map.put("os_version", Build.VERSION.RELEASE);
        map.put("device_type", "2");
        map.put("password", "");
        map.put("user_name", "");
        map.put("facebook_token", userToken);
        map.put("facebook_id", user.getId());
        map.put("device_token", GCMRegistrar.getRegistrationId(mActivity));
        // The email is read from the Graph user a second time for LoginResponse, which handles the
        // reply. The trailing true is an extra postData flag that the plain login call does not
        // pass.
        mActivity.postData(
                new LoginResponse((BaseActivity) getActivity(), (String) user.getProperty("email"),
                        ""),
                "user/regist", map, true);
    }

    
    /**
     * userid & password login
     * @param email
     * @param password
     */
    private void normalLogin(String email,String password) {
        // A request goes out only when both trimmed values are non-empty and the email passes
        // FormatCheckUtil.isEmail; otherwise the press does nothing and shows no message. For
        // example, a password of three spaces trims to "" and is dropped.
        if (null != email && null != password && !email.isEmpty() && !password.isEmpty() && FormatCheckUtil.isEmail(email)) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("username", email);
            map.put("password", password);
            map.put("os_version", getosVersion());
            map.put("device_type", "2");
            map.put("device_token", GCMRegistrar.getRegistrationId(mActivity));
            mActivity.postData(new NormalLoginResponse((BaseActivity) getActivity(), email, password), "user/login",
                    map);
        }
    }
    
    /**
     * Handles the "user/login" reply, which is parsed as a UserRegistResponse.
     */
    class NormalLoginResponse implements ResponseListener {
        private BaseActivity base;
        private int type;
        private String email;
        private String password;
        public NormalLoginResponse(BaseActivity base,String email,String password) {
            this.base = base;
            this.email = email;
            this.password = password;
        }

        @Override
        public void onResponse(String result) {
            UserRegistResponse res = GsonUtils.string2Obj(result,
                    UserRegistResponse.class);
            // A reply that fails to parse (null) is ignored, as is any status other than the three
            // checked below.
            if (null != res) {
                if (res.getStatus().equals(Response.STATUS_OK)) {
                    // login succ
                    MATConfig.USER_ID = res.getUser_id();
                    MATConfig.USER_TOKEN = res.getUser_token();
                    MATConfig.TOP_IMAGE_URL = res.getTop_img_url();
                    // Credentials are saved only when both are non-null, and tag_facebook_login is
                    // written as 0 so that the next start-up's auto-login leaves out the fb_login
                    // extra.
                    if (MATConfig.USER_ID != null && MATConfig.USER_TOKEN != null) {
                        DataStoreUtil ds = DataStoreUtil.getInstance(base);
                        ds.setDataInDb("tag_userid", MATConfig.USER_ID);
                        ds.setDataInDb("tag_usertoken", MATConfig.USER_TOKEN);
                        ds.writeIntToDb("tag_facebook_login", 0);
                    }
                    Intent intent = new Intent();
                    if (type==1) {
                    	intent.putExtra("fb_login", 1);
					}
                    MainActivity.launch(base, intent);
                } else if (res.getStatus().equals(Response.STATUS_USER_NOT_EXIT)) {
                    // not exist
                    MATAlertDialog.showAlertDialog(mActivity, R.string.user_not_exit);
                } else if (res.getStatus().equals(Response.STATUS_PASSWORD_ERROR)) {
                    MATAlertDialog.showAlertDialog(mActivity, R.string.password_error);
                }
            }
        }
    }

 
    private void toSendMail() {
        ((StartActivity) mActivity).turnToNextFragment(new SendMailFragment());
    }
    
    private void toContact() {
        ((StartActivity) mActivity).turnToNextFragment(new ContactFragment());
    }

    private String getosVersion() {
        return Build.VERSION.RELEASE;
    }
    
    private class DataHandler extends AsyncTask<String, Integer, JSONObject> {
        protected void onPreExecute() {

        }

        public void startTask() {
            this.execute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            return new JSONObject();
        }

        protected void onPostExecute(JSONObject result) {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }
}
