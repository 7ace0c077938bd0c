/*
 * Sends POST requests for purchase calls. postData builds a DownloadTask, runs it on
 * BaseActivity.threadPool against MATConfig.URL joined with a sub-path, and sends the body built
 * by mapParams2String. That body always carries artist_id. Once MATConfig.USER_ID is set, as
 * LoginResponse does after a successful login, it also carries user_id and user_token. Every value
 * goes through DES before the pairs are joined.
 */
package jp.valnovel.android.hsb.purchase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.net.DownloadTask;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.util.DES;
import jp.valnovel.android.hsb.util.MATLog;

public class PurchaseBase {

    /**
     * The call runs asynchronously and its result reaches listener; a null params map sends a null
     * body.
     */
    protected void postData(BaseActivity activity, ResponseListener listener, String subUrl, HashMap<String, String> params, boolean isShowProgress) {
        DownloadTask task = new DownloadTask(activity, listener, isShowProgress);
        task.setPost(true);
        task.executeOnExecutor(BaseActivity.threadPool,
                MATConfig.URL.concat(subUrl),
                mapParams2String(params));
    }


    /**
     * When DES.encrypt throws, this prints the stack trace and returns null.
     */
    private String encryptParam(String param) {
        String encryptStrParam = null;
        try {
            encryptStrParam = DES.encrypt(param);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptStrParam;
    }


    // Adds the artist and user credentials, then joins all params as key=encryptedValue pairs
    private String mapParams2String(HashMap<String, String> params) {
        String paramStr = null;
        if (params == null) {
            return paramStr;
        }

        // Writes into the caller's map, so the credential keys stay in it after the call and
        // replace any entries with the same names.
        params.put("artist_id", String.valueOf(MATConfig.ARTIST_ID));
        if(MATConfig.USER_ID!=null){
            params.put("user_id",MATConfig.USER_ID);
            params.put("user_token",MATConfig.USER_TOKEN);
        }
        Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
        StringBuilder sb = null;

        while(iter.hasNext()){
            // The first pair gets no separator and each later pair is preceded by '&', giving for
            // example a=X&b=Y.
            if(sb == null){
                sb = new StringBuilder();
            }else{
                sb.append("&");
            }
            Map.Entry<String,String> entry = iter.next();
            String key = entry.getKey();
            String val = entry.getValue();
            // Keys go out as they are and only values are encrypted; map iteration order is
            // unspecified, so pair order can differ between calls.
            sb.append(key).append("=").append(encryptParam(val));
        }
        if (sb != null) {
            MATLog.d(Valnovel_Test_P2.TAG, "+++" + sb.toString());
            paramStr = sb.toString();
        }
        return paramStr;

    }
}
