/*
 * Wraps twitter4j so the app can post a tweet with text or an image, search recent tweets, look up
 * a user and run single account actions, signing in first when no access token is held. Each
 * public entry method stores its arguments in fields, then either does the work at once when
 * accessToken is set or calls initTwitter with a condition code. initTwitter either loads a stored
 * token pair from DataStoreUtil and resumes that work, or gets a request token and opens
 * TWLoginActivity, after which callback resumes the same condition. getInstance hands out one
 * shared object, so the context, listeners and pending arguments are shared by every caller, and
 * each call overwrites the previous caller's values. Network calls run on worker threads or an
 * AsyncTask while a MATLoading dialog is shown, and results come back through listeners, a Handler
 * or toasts.
 */
package jp.valnovel.android.hsb.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.TWLoginActivity;
import jp.valnovel.android.hsb.view.MATLoading;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class MyTwitter {
    /**
     * DataStoreUtil key for the signed-in screen name: fetchUsername writes it and logout removes
     * it.
     */
    public static final String TW_USER = "tw_username";
    /**
     * The TWITTER_* codes are msg.what values: RunAction switches on them and copies the code into
     * the reply, and sends TWITTER_ERROR when twitter4j throws.
     */
    public static final int TWITTER_ERROR = -1;
    /**
     * This value is 1, the same as the private SHARE_MSG, so when initTwitter is given this code
     * it takes the SHARE_MSG branch.
     */
    public static final int TWITTER_GET_USER_INFO = 1;//取得用戶信息
    public static final int TWITTER_GET_USER_HISTORY = 2;//取得用戶所有發表
    public static final int TWITTER_GET_USER_TO_ME = 3;//取得自己的@
    public static final int TWITTER_GET_USER_FARVORITE = 4;//取得收藏
    public static final int TWITTER_CREATE_FARVORITE = 5;//加到收藏
    public static final int TWITTER_DESTROY_FARVORITE = 6;//從收藏取消
    public static final int TWITTER_RETWEET = 7;//Retweet
    public static final int TWITTER_DESTROY_RETWEET = 8;//取消Retweet
    public static final int TWITTER_SHOW_STATUS = 9;//SHOW_STATUS
    public static final int TWITTER_GET_FOLLOWERS = 10;//取得Followers
    public static final int TWITTER_FOLLOW_SOMEBODY = 11;//Follow somebody
    public static final int TWITTER_UNFOLLOW_SOMEBODY = 12;//Unfollow somebody
    public static final int TWITTER_GET_HIS_FOLLOW = 13;//Get his following
    public static final int TWITTER_GET_RETWEETIDS=14;//get Retweets Ids
    /**
     * DataStoreUtil keys for the two halves of the saved access token.
     */
    private final String ACCESS_TOKEN_KEY = "access_key";
    private final String ACCESS_TOKEN_SECRET = "access_secret";
    /**
     * Condition codes passed to initTwitter, sent to TWLoginActivity as the "type" extra and
     * switched on in callback.
     */
    private final int LOGIN = 0;
    private final int SHARE_MSG = 1;
    private final int SHARE_PIC = 2;
    private final int SEARCH = 3;
    private final int SHOWUSER = 4;

    twitter4j.Status status;
    /**
     * The single instance, created on the first getInstance call.
     */
    private static MyTwitter tw = null;
    /**
     * The hashtag added to outgoing text: "#" plus the artist name with spaces removed, so "A B"
     * becomes "#AB". It is computed once, when the class loads.
     */
    private static final String VALNOVEL = "#" + MATConfig.artistName.replace(" ", "");
    /**
     * Shared client from TwitterFactory.getSingleton, used for sign-in, fetchUsername and the send
     * task. Search, user lookup, image sharing and RunAction each build their own client from the
     * stored token pair.
     */
    private Twitter twitter = null;
    /**
     * Held between initTwitter and getAccessToken, which exchanges it for an access token.
     */
    private RequestToken requestToken = null;
    /**
     * Non-null means signed in: the entry points check it to decide whether initTwitter must run
     * first.
     */
    private AccessToken accessToken = null;
    private String share_message = null;
    private final String tag = "his_twitter";
    /**
     * The context from the most recent entry call. It is used for storage, toasts and assets, and
     * it is cast to Activity for each MATLoading dialog.
     */
    private Context context = null;
    private ShareSuccessListener listener;
    /**
     * The link and the picture URL from the latest createMsg or image share. commit_message reads
     * them.
     */
    private String share_url = null;
    private String picture_url = null;
    /**
     * Pending image share arguments, kept so that initTwitter or callback can resume the share
     * after sign-in.
     */
    private String shareImgPath = null, artistName = null;
    private LinkedHashMap<String, String> params = null;
    private FetchUsernameListener fetchListener;
    /**
     * Dialog reused by the send task. mloadingContext records the Activity it was built for.
     */
    protected MATLoading mloading;
    private Context mloadingContext;
    //用作搜索使用
    private String searchKeyWord;
    /**
     * searchKeyWord, searchReceiver and maxId hold a pending search so it can be resumed after
     * sign-in.
     */
    private SearchReceiver searchReceiver;
    private long maxId = 0;
    //以下参数用于取得指定用户时使用
    private String ScreenName;
    /**
     * ScreenName and receiverHandler hold a pending user lookup so it can be resumed after
     * sign-in.
     */
    private Handler receiverHandler;

    /**
     * Creates the instance on the first call and returns that same object on every call after it.
     */
    public static MyTwitter getInstance() {
        if (tw == null) {
            tw = new MyTwitter();
        }
        return tw;
    }

    private MyTwitter() {

    }

    public interface ShareSuccessListener {
        public void shareListener(boolean isSuccess);
    }

    public void setListener(ShareSuccessListener listener) {
        this.listener = listener;
    }

    /**
     * 取得用户信息监听器
     */
    public interface FetchUsernameListener {
        /**
         * Called from the worker thread in fetchUsername, not from the main thread.
         */
        public void fetchUsername(String username);
    }

    /**
     * 搜索结果回调接口
     */
    public interface SearchReceiver {
        /**
         * Called on the search worker thread. maxId is the value passed to the search, not one
         * taken from the results.
         */
        public void onReceiver(List<twitter4j.Status> list, long maxId);
    }

    public void setFetchListener(FetchUsernameListener listener) {
        this.fetchListener = listener;
    }

    /**
     * Gets the shared client and sets the consumer key. If a stored token pair exists, it sets
     * that pair on the client and runs the work for CONDITION right away. Otherwise it shows a
     * dialog the user cannot cancel, gets a request token on a new thread and opens the login
     * screen. LOGIN, and any code not matched below, ends in commit_message.
     */
    private void initTwitter(Context context, int CONDITION) {
        if (twitter == null) {
            twitter = TwitterFactory.getSingleton();
        }

        // twitter4j throws IllegalStateException when a consumer is already set on the shared
        // client, so a repeat call logs the error and carries on.
        try {
            twitter.setOAuthConsumer(MATConfig.CONSUMER_KEY, MATConfig.CONSUMER_SECRET);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        this.context = context;
        String access_key = getAccessTokenOrSecret(context, ACCESS_TOKEN_KEY);
        String access_secret = getAccessTokenOrSecret(context, ACCESS_TOKEN_SECRET);
        // Both halves must be stored. A stored pair is reused without checking it with the server
        // first.
        if (access_key != null && access_secret != null) {
            accessToken = new AccessToken(access_key, access_secret);
            twitter.setOAuthAccessToken(accessToken);
            if (SHARE_PIC == CONDITION) {
                shareImage(shareImgPath, artistName, params);
            } else if (SEARCH == CONDITION) {
                SearchTwitter(this.searchKeyWord, maxId, searchReceiver);
            } else if (SHOWUSER == CONDITION) {
                ShowUser();
            } else if (SHARE_MSG == CONDITION) {
                fetchUsername();
            } else {
                commit_message(context);
            }
        } else {
            // The context must be an Activity for this cast.
            final MATLoading loading = new MATLoading((Activity) context);
            loading.setEnableCancel(false);
            loading.show();
            // The condition is copied into a final local so that the anonymous Runnable can read
            // it.
            final int com = CONDITION;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // If this throws, requestToken keeps its earlier value. On a first attempt
                        // that value is null, so startLogin then opens nothing.
                        requestToken = twitter.getOAuthRequestToken(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        loading.dismiss();
                    }
                    startLogin(context, null, com);
                }
            }).start();
        }// else
    }

    /**
     * Falls back to the request token's authorization URL when none is given. The URL goes in the
     * "url" extra and the condition in the "type" extra. No activity is started when there is no
     * URL.
     */
    private void startLogin(Context context, String authorize_url, int condition) {
        Intent intent = new Intent();
        intent.setClass(context, TWLoginActivity.class);
        if (authorize_url == null && requestToken != null) {
            authorize_url = requestToken.getAuthorizationURL();
            MATLog.i(tag, authorize_url);
        }
        if (authorize_url != null) {
            intent.putExtra("url", authorize_url);
            intent.putExtra("type", condition);
            context.startActivity(intent);
        }
    }

    /**
     * 取得access token之後 將它保存到DataBase
     */
    private void tw_saveAccessToken(Context context, AccessToken token) {
        // Both halves are saved so that initTwitter and the per-request clients can read them back
        // after a restart.
        DataStoreUtil ds = DataStoreUtil.getInstance(context);
        ds.writeDataToDb(ACCESS_TOKEN_KEY, token.getToken());
        ds.writeDataToDb(ACCESS_TOKEN_SECRET, token.getTokenSecret());
    }

    /**
     * 根據key得到AccessToken或AccessToken Secret
     */
    private String getAccessTokenOrSecret(Context context, String key) {
        // Returns null for a null context, or for a null or blank key. Otherwise it returns the
        // stored value, or null when nothing is stored.
        String info = null;
        if (context != null && key != null && key.trim().length() > 0) {
            info = DataStoreUtil.getInstance(context).getDataFromDb(key, null);
        }
        return info;
    }

    /**
     * Plays the send sound, builds the text and stops if there is none. It then posts at once or
     * signs in with LOGIN, and that path ends in commit_message.
     */
    public void twitter_share(Context context, LinkedHashMap<String, String> params) {
        this.context = context;
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_SEND_SNS);
        share_message = createMsg(params);

        if (share_message == null) return;

        if (accessToken != null) {
            commit_message(context);
        } else {
            initTwitter(context, LOGIN);
        }
    }

    /**
     * Walks the keys in insertion order. "link" and "picture" are captured rather than added to
     * the text. A key named "other", whatever its value, drops the hashtag. Every other value
     * becomes its own line. Example: {title:"Hi", link:"u"} gives "Hi\n#Tag\nu\n".
     */
    private String createMsg(LinkedHashMap<String, String> params) {
        StringBuffer message = new StringBuffer();
        // Cleared first so that a link or picture from an earlier share does not carry over into
        // commit_message.
        share_url = null;
        picture_url = null;
        boolean isOtherArtist = false;
        if (!params.isEmpty()) {
            Set<String> set = params.keySet();
            Iterator<String> iterator = set.iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key.equalsIgnoreCase("link")) {
                    share_url = params.get(key);
                } else if (key.equalsIgnoreCase("picture")) {
                    picture_url = params.get(key);
                } else if (key.equalsIgnoreCase("other")) {
                    isOtherArtist = true;
                } else {
                    message.append(params.get(key) + "\n");
                }
            }
        }
        if (!isOtherArtist) {
            message.append(VALNOVEL + "\n");
        }
        if (share_url != null) {
            message.append(share_url + "\n");
        }
        String msg = null;
        // The buffer is empty only when "other" is present and the map has no text or link keys.
        // null is returned in that case.
        if (message != null && message.length() > 0) {
            msg = message.toString();
        }
        return msg;
    }

    /**
     * Does the same as sendMessageToTW.
     */
    public void callbacktest(String message, String imgUrl) {
        TwitterSendMessageAsyncTask twitterSendMessageAsyncTask = new TwitterSendMessageAsyncTask();
        twitterSendMessageAsyncTask.execute(message, imgUrl);
    }

    /**
     * login success callback
     */
    public void callback(int condition, String URL) {
        // Resumes the pending work after login. LOGIN fetches the name and posts the stored
        // message, while SHARE_MSG only fetches the name.
        switch (condition) {
            case LOGIN:
                fetchUsername();
                commit_message(this.context);
                break;
            case SHARE_PIC:
                shareImage(shareImgPath, artistName, params);
                break;
            case SHARE_MSG:
                fetchUsername();
                break;
            case SEARCH:
                SearchTwitter(this.searchKeyWord, maxId, searchReceiver);
                break;
            case SHOWUSER:
                ShowUser();
                break;
            default:
                break;
        }
    }

    /**
     * 提交推文
     */
    private void commit_message(Context context) {
        StringBuffer view_url = new StringBuffer();
        view_url.append("https://twitter.com/intent/tweet?text=");
        if(share_url!=null && picture_url!=null){
            view_url.append(share_message).append(picture_url).append("\n").append("&url=")
            .append(share_url);
        }else if (share_url != null) {
            view_url.append(share_message).append("&url=")
                    .append(share_url);
        } else if(picture_url!=null) {
            view_url.append(share_message).append("&url=")
            .append(picture_url);
        }
        else view_url.append(share_message).append(VALNOVEL);
        // Posts the stored text, in which createMsg already placed the link, with picture_url as
        // an image for the send task to download.
        sendMessageToTW(share_message,picture_url);
    }

    private void fetchUsername() {
        // Writes a single space as the name until the fetch succeeds. If the fetch fails, the
        // space stays.
        DataStoreUtil.getInstance(this.context).writeDataToDb(MyTwitter.TW_USER, " ");
        new Thread() {
            @Override
            public void run() {
                try {
                    // A network call on the shared client. It needs an access token already set,
                    // or IllegalStateException is caught below.
                    String name = twitter.getScreenName();
                    MATLog.d(tag, "screen name : " + name);
                    if (name != null) {
                        DataStoreUtil.getInstance(MyTwitter.this.context).writeDataToDb(MyTwitter.TW_USER, name);
                        if (fetchListener != null) {
                            fetchListener.fetchUsername(name);
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Exchanges the held request token and the verifier otp for an access token, and saves the
     * pair. Once a token is held, later calls return it and ignore otp. If the exchange fails,
     * null is returned and nothing is saved.
     */
    public AccessToken getAccessToken(Context context, String otp) {
        if (accessToken == null) {
            if (twitter != null && otp != null) {
                try {
                    accessToken = twitter.getOAuthAccessToken(requestToken, otp);
                    tw_saveAccessToken(context, accessToken);
                } catch (TwitterException e) {
                    MATLog.e("MyTwitter.getAccessToken", "Failed to get tw access token.");
                    e.printStackTrace();
                }
            }
        }
        return accessToken;
    }


    public String tw_getUsername(Context context, FetchUsernameListener listener) {
        this.fetchListener = listener;
        String username = null;
        // As the other calls, it signs in again while no token is held, e.g. after a sign-in that
        // was left, and with a token it fetches the name at once.
        if (accessToken == null) {
            // The return value is always null, because the name is delivered to listener, either
            // by fetchUsername or after sign-in.
            initTwitter(context, TWITTER_GET_USER_INFO);
        } else {
            fetchUsername();
        }
        return username;
    }

    /**
     * 登出账号：清除所有设置
     */
    public void logout(Context context) {
        if (twitter != null) {
            // The singleton is dropped, so the next initTwitter fetches it again and
            // sets the consumer anew.
            twitter.setOAuthAccessToken(null);
            twitter = null;
        }
        if (requestToken != null) requestToken = null;
        if (accessToken != null) accessToken = null;
        // Removing the stored pair and name makes the next initTwitter start a new login.
        DataStoreUtil dataStoreUtil = DataStoreUtil.getInstance(context);
        dataStoreUtil.removeDataFromDb(ACCESS_TOKEN_KEY);
        dataStoreUtil.removeDataFromDb(ACCESS_TOKEN_SECRET);
        dataStoreUtil.removeDataFromDb(TW_USER);
        // CookieSyncManager must exist before CookieManager is used on older Android. Clearing the
        // cookies keeps the login page from reusing the previous web session.
        CookieSyncManager.createInstance(context);
        android.webkit.CookieManager cookie = android.webkit.CookieManager.getInstance();
        cookie.removeAllCookie();
        System.gc();
    }


    /**
     * Plays the send sound and stores the arguments for resuming. It then shares at once, or signs
     * in with SHARE_PIC.
     */
    public void shareImage(Context ctx, String path, String artist, LinkedHashMap<String, String> params) {
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_SEND_SNS);
        this.context = ctx;
        this.shareImgPath = path;
        this.artistName = artist;
        this.params = params;
        if (accessToken == null) {
            initTwitter(ctx, SHARE_PIC);
        } else {
            shareImage(path, artist, params);
        }
    }

    /**
     * The listener stays set after this call, so later image shares report to it as well.
     */
    public void shareImage(Context ctx, String path, String artist, LinkedHashMap<String, String> params, ShareStatusLinstener listener) {
        this.shareImageListener = listener;
        shareImage(ctx, path, artist, params);
    }

    public interface ShareStatusLinstener {
        void onShared(boolean shared);
    }

    private ShareStatusLinstener shareImageListener;

    /**
     * Builds a separate client from the stored token pair and composes the text from params. It
     * attaches the image and posts on a worker thread, and handler reports the result. The
     * caller's map is changed: the reply id key and the "other" key are removed from it.
     */
    private void shareImage(String path, String artist, LinkedHashMap<String, String> params) {
    	long in_reply_tostatus_id = -1;
        String access_key = getAccessTokenOrSecret(context, ACCESS_TOKEN_KEY);
        String access_secret = getAccessTokenOrSecret(context, ACCESS_TOKEN_SECRET);

        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(MATConfig.CONSUMER_KEY);
        cb.setOAuthConsumerSecret(MATConfig.CONSUMER_SECRET);
        cb.setOAuthAccessToken(access_key);
        cb.setOAuthAccessTokenSecret(access_secret);
        twitter4j.conf.Configuration conf = cb.build();
        final Twitter twitter = new TwitterFactory(conf).getInstance();
        String s = null;
        boolean addArtistName = true;
        if (params != null && !params.isEmpty()) {
        	if(params.containsKey("in_reply_tostatus_id")){
        		// A value that is not a number throws NumberFormatException here. The key is
        		// removed so it is not added as text.
        		in_reply_tostatus_id = Long.parseLong(params.get("in_reply_tostatus_id"));
        		params.remove("in_reply_tostatus_id");
        	}
            share_url = null;
            picture_url = null;
            StringBuffer message = new StringBuffer();
            Iterator<String> iterator = params.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key.equalsIgnoreCase("link")) {
                    share_url = params.get(key);
                } else if (key.equalsIgnoreCase("picture")) {
                    picture_url = params.get(key);
                } else if (key.equalsIgnoreCase("other")) {
                    // Unlike createMsg, this reads the value: only "true" (in any case) drops the
                    // hashtag. The key is removed through the iterator, which is the only safe way
                    // to remove it during the walk.
                    boolean isother = Boolean.parseBoolean(params.get(key));
                    if (isother) {
                        addArtistName = false;
                    } else {
                        addArtistName = true;
                    }
                    iterator.remove();
                }else {
                    message.append(params.get(key) + "\n");
                }
            }
            //如果网络图片已缓存到本地那么使用这个本地路径
            if(picture_url!=null && new File(StorageUtils.getCacheDirectory(context.getApplicationContext())+ File.separator+picture_url.hashCode()).exists()){
                // The image loader caches a picture under its URL's hashCode. If no file with that
                // name exists, the URL is sent as text instead.
                path = StorageUtils.getCacheDirectory(context.getApplicationContext())+ File.separator+picture_url.hashCode();
            }else if (picture_url!=null){
                MATLog.e(Valnovel_Test_P2.TAG, "image not load complete! share image url! ");
                message.append(picture_url + "\n");
            }
            if (share_url != null) {
                message.append(share_url + "\n");
            }
            if (addArtistName) {
                message.append(VALNOVEL + "\n");
            }
            s = message.toString();
            // Only text longer than 140 characters is trimmed.
            int s_length = s.length();
            if(s_length>140){
            	s = trimMessage(s);
            }

        } else {
            // With no params, artistName must be set. The text is then just the app URL and the
            // hashtag.
            if (artistName == null) {
                MATLog.e(Valnovel_Test_P2.TAG, "share params error!");
                return;
            }
            s = MATConfig.APP_URL + "\n" + VALNOVEL;
        }
        final StatusUpdate status = new StatusUpdate(s);
        // The reply id starts at -1, so a reply is set only when a positive id was given.
        if(in_reply_tostatus_id > 0){
        	status.setInReplyToStatusId(in_reply_tostatus_id);
        }
        if(path != null){
        	// Paths that start with "talk_stamp/" are app assets read as a stream; other paths are
        	// local files. If the asset cannot be opened, the post goes out with no image. The
        	// media name is the path from index 10, so "talk_stamp/a.png" gives "/a.png".
        	if(path.startsWith("talk_stamp/")){
        		InputStream istr = null;
        		try {
					istr = context.getAssets().open(path);
				} catch (IOException e) {
				}
        		
        		if(istr != null){
        			status.setMedia(path.substring("talk_stamp/".length()-1), istr);
        		}
        	} else {
        		status.setMedia(new File(path));
        	}
        }
        final MATLoading loading = new MATLoading((Activity) context);
        loading.setEnableCancel(true);
        loading.show();

        new Thread() {
            @Override
            public void run() {
            	String resultS = null;
            	// These become handler's what values: 1 for success, 0 for failure. resultS is the
            	// toast text.
            	int resultCode = 1;
                try {
                    twitter4j.Status tryStatus = twitter.updateStatus(status);
                    resultS = "Success updateStatus!";
                    resultCode = 1;
                    MATLog.d("twitter.updateStatus", tryStatus.getText());
                } catch (TwitterException e) {
                	resultCode = 0;
                	if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                		resultS = e.getMessage();
                		// A return inside catch still runs finally, so the result message is sent
                		// and the dialog is dismissed in every case.
                		return;
                    } else {
                    	resultS = "fail updateStatus";
                    	return;
                    }
                }finally{
                	// the result is shown on the main thread through handler
                	Message msg = Message.obtain();
                	msg.what = resultCode;
                	msg.obj = resultS;
                	handler.sendMessage(msg);
                	if(loading != null) {
                		loading.dismiss();
                	}
                }
            }
        }.start();

    }
    
    /**
     * A no-argument Handler binds to the Looper of the thread that creates it, which here is the
     * first getInstance caller. That call must therefore be made on a thread with a Looper,
     * normally the main thread.
     */
    Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 0 tells the listener false and 1 tells it true, and both then show msg.obj as a long
			// toast.
			switch (msg.what) {
			case 0:
				if(shareImageListener != null){
    				shareImageListener.onShared(false);
            	}
				Toast.makeText(context, (String)msg.obj, Toast.LENGTH_LONG).show();
				break;
			case 1:
				if(shareImageListener != null){
    				shareImageListener.onShared(true);
            	}
				Toast.makeText(context, (String)msg.obj, Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}
		}
	};
    
    /**
     * When the text contains "http", it keeps "..." plus everything from the first "http" onward
     * and fills the rest from the start. Example: 150 characters with "http" at index 120 gives a
     * 33-character tail and a 107-character head, 140 in total. Without such a tail, it ends with
     * "..." plus the hashtag instead.
     */
    private String trimMessage(String msg){
    	int httpIndeex = msg.indexOf("http");
    	if(httpIndeex != -1){
    		String linkS = "..."+msg.substring(httpIndeex);
    		if(linkS.length()<140){
    			String msgs = msg.substring(0, 140-linkS.length());
    			return  msgs+linkS;
    		}
    	}
    	String linkS = "..."+VALNOVEL+"\n";
		String msgs = msg.substring(0, 140-linkS.length());
		return  msgs+linkS;
    }

    /**
     * Stores the search for resuming, then searches at once or signs in with SEARCH.
     */
    public void SearchTwitter(Context ctx,String keyword ,long maxID ,SearchReceiver receiver) {
    	this.searchKeyWord = keyword;
    	this.searchReceiver = receiver;
    	this.maxId = maxID;
    	if(accessToken == null){
    		initTwitter(ctx,SEARCH);
    	}else{
    		SearchTwitter(keyword,maxID,receiver);
    	}
	}
    
	/**
	 * Searches for recent tweets up to maxId, at most 100 per call, with a client built from the
	 * stored pair. Nothing is searched when receiver is null. On a TwitterException the error is
	 * only printed and the receiver is not called.
	 */
	private void SearchTwitter(final String keyWord,final long maxId,final SearchReceiver receiver) {
		String access_key = getAccessTokenOrSecret(context, ACCESS_TOKEN_KEY);
        String access_secret = getAccessTokenOrSecret(context, ACCESS_TOKEN_SECRET);

        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(MATConfig.CONSUMER_KEY);
        cb.setOAuthConsumerSecret(MATConfig.CONSUMER_SECRET);
        cb.setOAuthAccessToken(access_key);
        cb.setOAuthAccessTokenSecret(access_secret);
        twitter4j.conf.Configuration conf = cb.build();
        final Twitter twitter = new TwitterFactory(conf).getInstance();
        
        final MATLoading loading = new MATLoading((Activity)context);
        loading.setEnableCancel(true);
        loading.show();
        
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				Query query = new Query(keyWord);
				query.resultType(Query.RECENT);
				query.maxId(maxId);
				query.count(100);//每次返回100条
				try {
					if(receiver != null){
						QueryResult result = twitter.search(query);
						receiver.onReceiver(result.getTweets(),maxId);
					}
				} catch (TwitterException e) {
					e.printStackTrace();
				}finally{
					if(loading != null) loading.dismiss();
				}
			}
		}).start();
	}
	
	
	/**
	 * 取得制定用户某些信息
	 * @param ctx
	 * @param ScreenName
	 * @param receiverandler
	 */
	public void ShowUser(Context ctx,String ScreenName ,Handler receiverandler){
		// Stores the lookup for resuming, then runs it at once or signs in with SHOWUSER.
		this.ScreenName = ScreenName;
		this.receiverHandler = receiverandler;
		if(accessToken == null) {
			initTwitter(ctx,SHOWUSER);
		}else{
			this.ShowUser();
		}
	}
	
	/**
	 * Sends what TWITTER_GET_USER_INFO with the User as obj. arg1 is 1 when the signed-in account
	 * follows that user and 0 when it does not. Errors are only printed, and then no message is
	 * sent.
	 */
	private void ShowUser(){
		String access_key = getAccessTokenOrSecret(context, ACCESS_TOKEN_KEY);
        String access_secret = getAccessTokenOrSecret(context, ACCESS_TOKEN_SECRET);
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(MATConfig.CONSUMER_KEY);
        cb.setOAuthConsumerSecret(MATConfig.CONSUMER_SECRET);
        cb.setOAuthAccessToken(access_key);
        cb.setOAuthAccessTokenSecret(access_secret);
        twitter4j.conf.Configuration conf = cb.build();
        final Twitter twitter = new TwitterFactory(conf).getInstance();
        final MATLoading loading = new MATLoading((Activity)context);
        loading.setEnableCancel(true);
        loading.show();
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(receiverHandler != null){
						User user = twitter.showUser(ScreenName);
						Message msg = new Message();
						msg.what = TWITTER_GET_USER_INFO;
						msg.obj = user;
						// This makes two more requests, getId and showFriendship, after showUser.
						msg.arg1 = twitter.showFriendship(twitter.getId(), user.getId()).isSourceFollowingTarget() ? 1 : 0;
						receiverHandler.sendMessage(msg);
					}
					
				} catch (TwitterException e) {
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				} finally {
					if(loading != null) loading.dismiss();
				}
			}
		}).start();
	}
	
	/**
	 * 返回结果的时候 msg.obj即返回的结果
	 */
	public void RunAction(final int what,final long arg0,final String arg1 ,final Handler receiverHandler){
		String access_key = getAccessTokenOrSecret(context, ACCESS_TOKEN_KEY);
        String access_secret = getAccessTokenOrSecret(context, ACCESS_TOKEN_SECRET);
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(MATConfig.CONSUMER_KEY);
        cb.setOAuthConsumerSecret(MATConfig.CONSUMER_SECRET);
        cb.setOAuthAccessToken(access_key);
        cb.setOAuthAccessTokenSecret(access_secret);
        twitter4j.conf.Configuration conf = cb.build();
        final Twitter twitter = new TwitterFactory(conf).getInstance();
        final MATLoading loading = new MATLoading((Activity)context);
        loading.setEnableCancel(true);
        loading.show();
        new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(receiverHandler != null){
						Message msg = new Message();
						msg.what = what;
						Paging paging = null;
						
						switch (what) {
						case TWITTER_GET_USER_HISTORY:
							loading.dismiss();
							// Page number arg0, with 100 tweets per page.
							paging = new Paging((int)arg0, 100);
							msg.obj = twitter.getUserTimeline(arg1, paging);
							break;
						case TWITTER_GET_USER_FARVORITE:
							loading.dismiss();
							paging = new Paging((int)arg0, 100);
							msg.obj = twitter.getFavorites(arg1, paging);
							break;
						case TWITTER_CREATE_FARVORITE:
							msg.obj = twitter.createFavorite(arg0);
							break;
						case TWITTER_DESTROY_FARVORITE:
							msg.obj = twitter.destroyFavorite(arg0);
							break;
						case TWITTER_DESTROY_RETWEET:
							msg.obj = twitter.destroyStatus(arg0); 
							break;
						case TWITTER_FOLLOW_SOMEBODY:
							// arg1 is the screen name. A non-zero arg0 becomes twitter4j's follow
							// flag, which turns on notifications.
							msg.obj = twitter.createFriendship(arg1, arg0 != 0L);
							break;
						case TWITTER_GET_FOLLOWERS:
							loading.dismiss();
							msg.arg1 = (int)arg0;
							// arg0 is the paging cursor.
							msg.obj = twitter.getFollowersList(arg1, arg0);
							break;
						case TWITTER_GET_HIS_FOLLOW:
							loading.dismiss();
							msg.arg1 = (int)arg0;
							msg.obj = twitter.getFriendsList(arg1, arg0);
							break;
						case TWITTER_GET_RETWEETIDS:
							loading.dismiss();
							//请 原帖id 而非retweetID
							msg.obj = twitter.getRetweets(Long.parseLong(arg1));
							break;
						case TWITTER_RETWEET:
							msg.obj = twitter.retweetStatus(arg0);
							break;
						case TWITTER_SHOW_STATUS:
							msg.obj = twitter.showStatus(arg0);
							break;
						case TWITTER_UNFOLLOW_SOMEBODY:
							msg.obj = twitter.destroyFriendship(arg1);
							break;
						default:
							break;
						}
						// This runs for every case, so arg1 always carries arg0 truncated to int.
						// With no matching case, obj stays null.
						msg.arg1 = (int)arg0;
						receiverHandler.sendMessage(msg);
					}
					
				} catch (TwitterException e) {
					// receiverHandler is non-null here, because twitter4j is only called inside
					// the null check. Other exceptions are only printed.
					Message msg = new Message();
					msg.what = TWITTER_ERROR;
					msg.obj = e;
					receiverHandler.sendMessage(msg);
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				} finally {
					if(loading != null && loading.isShowing()) loading.dismiss();
				}
			}
		}).start();
	}

    /**
     * Posts through the shared client in a task, so that client must already hold an access token.
     */
    public void sendMessageToTW(String message, String imgUrl) {
        TwitterSendMessageAsyncTask twitterSendMessageAsyncTask = new TwitterSendMessageAsyncTask();
        twitterSendMessageAsyncTask.execute(message, imgUrl);
    }


    /**
     * params[0] is the text and params[1] is an image URL or null. The result is true when the
     * post succeeds.
     */
    private class TwitterSendMessageAsyncTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                StatusUpdate statusUpdate = new StatusUpdate(params[0]);
                if (params[1] != null) {
                    // When the download fails this stream is null. The image is sent under the
                    // name "videoPicture".
                    InputStream inputStream = getInputStreamFromUrl(params[1]);
                    statusUpdate.setMedia("videoPicture", inputStream);
                }
                twitter.updateStatus(statusUpdate);
            } catch (TwitterException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * A GET with a 10-second connect timeout. Only HTTP 200 returns the stream, left open for
         * twitter4j to read; every other result is printed and returns null.
         */
        private InputStream getInputStreamFromUrl(String imgUrl) {
            InputStream inputStream = null;
            try {
                URL url = new URL(imgUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                if (conn != null) {
                    conn.setConnectTimeout(10000);
                    conn.setRequestMethod("GET");
                    if (conn.getResponseCode() == 200) {
                        inputStream = conn.getInputStream();
                    } else {
                        throw new Exception("request failure");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return inputStream;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPreExecute always sets mloading before this runs.
            if (mloading.isShowing()) {
                mloading.dismiss();
            }

            if (result) {
                String success_to_send = context.getResources().getString(R.string.send_success);
                Toast.makeText(MyTwitter.this.context, success_to_send, Toast.LENGTH_SHORT).show();
                // On success it saves "TwitterSwitch" as "opened" and refreshes the stored screen
                // name.
                DataStoreUtil.getInstance(MyTwitter.this.context).writeDataToDb("TwitterSwitch", "opened");
                fetchUsername();
            } else {
                String fail_to_send = context.getResources().getString(R.string.send_failure);
                Toast.makeText(MyTwitter.this.context, fail_to_send, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            // One dialog is created per Activity and reused by later tasks from that Activity.
            if (mloading == null || mloadingContext != context) {
                mloading = new MATLoading((Activity) context);
                mloadingContext = context;
                mloading.setEnableCancel(true);
            }
            mloading.show();
        }
    }
}
