/*
 * Shows the registered email address and lets the user submit a new one. onCreateView sets up the
 * views and starts a DataLoader request to ACCOUNT_EMAIL with the user token; handler parses the
 * reply's "email" into currentMailAddress and displays it. On submit a push sound plays, both
 * new-address fields must be filled and equal, and new_email is then sent to ACCOUNT_UPDATE_EMAIL.
 * submitHandler reads the reply's "status" and shows a success dialog that navigates back, or a
 * dialog saying the address is already in use. Each DataLoader reports to the handler passed to
 * it, so loading and submitting replies arrive at separate handlers.
 */
package jp.valnovel.android.hsb.fragment.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MATAlertDialog;

import org.json.JSONObject;

/**
 * @ClassName: AccountMailSettingFragment
 * @Description: メールアドレスの設定
 * 
 */
public class AccountMailSettingFragment extends BaseFragment implements View.OnClickListener {

    private View contentView;
    private String url = MATConfig.ACCOUNT_EMAIL;
    private String updateUrl = MATConfig.ACCOUNT_UPDATE_EMAIL;
    
    private DTextView currentMailAddressView;
    private EditText newMailAddressView;
    private EditText newMailAddress2View;

    private Button submitButton;
    
    private String currentMailAddress;
    /**
     * Set from the second input field just before parseSubmit, which reads it to build the
     * request.
     */
    private String newMail = null;
    
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            // Only a success message with a non-empty body is parsed and shown; otherwise the
            // current-address view is left as it is.
            if (msg.what == MATConfig.MSG_SUCCESS) {
                if(msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
                    String resultString = String.valueOf(msg.obj);
                    parseResult(resultString);
                    inflateViewData();
                }
            }
        };
    };
    
    private Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            // Unlike the loading handler, this one does not check msg.what; any non-empty body is
            // parsed as JSON.
            if(msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
                // A parse error, a missing "status", or a status other than the two below ends
                // here with no dialog shown.
                try {
                    JSONObject jsonObject = new JSONObject(String.valueOf(msg.obj));
                    if(jsonObject != null && jsonObject.has("status")) {
                        String status = jsonObject.getString("status");
                        // On OK, the dialog's OK button calls back() on the hosting activity,
                        // which this code casts to MainActivity.
                        if (Response.STATUS_OK.equals(status)) {
                            MATAlertDialog.showAlertDialog(activity,
                                    null,
                                    R.string.change_email_successfully,
                                    0,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((MainActivity)getActivity()).back();
                                        }
                                    },
                                    null,
                                    "OK",
                                    null);
                        } else if (Response.STATUS_EMAIL_HAS_REGISTER.equals(status)) {
                            // For an address that is already registered, the dialog's listener
                            // does nothing, so the user stays on this screen to enter another
                            // address.
                            MATAlertDialog.showAlertDialog(activity,
                                    null,
                                    R.string.change_email_in_use,
                                    0,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    },
                                    null,
                                    "OK",
                                    null);
                        }
                    }
                }catch(Exception e) {}
            }
        };
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_res_id = R.string.account_mail_setting_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.account_mailset_fragment_layout, container, false);

        TouchDismissUtil.dismissTouchEvent(contentView);
        
        initComponent();

        String params = getUserTokenInfo();
        DataLoader dataLoader = new DataLoader(activity, url, handler);
        dataLoader.execute(params);

        return contentView;
    }
    private void initComponent() {
        currentMailAddressView = (DTextView)contentView.findViewById(R.id.account_mail_current_address);
        newMailAddressView = (EditText)contentView.findViewById(R.id.account_mail_new_address);
        newMailAddress2View = (EditText)contentView.findViewById(R.id.account_mail_new_address2);

        submitButton = (Button)contentView.findViewById(R.id.account_mail_submit_button);

        submitButton.setOnClickListener(this);
    }

    /**
     * parse json
     * @param value
     */
    private void parseResult(String value) {
        try {
            JSONObject jsonObject = new JSONObject(value);
            if (jsonObject != null) {
                // The address is stored only when "email" is present and non-empty; otherwise
                // currentMailAddress keeps its previous value, null at first.
                if (jsonObject.has("email") && !MATHelper.isEmpty(jsonObject.getString("email"))) {
                    currentMailAddress = jsonObject.getString("email");
                }
            }
        }catch(Exception exception) {}
    }
    /**
     * Called right after parseResult in the handler, so it shows whatever parseResult stored.
     */
    private void inflateViewData() {
        currentMailAddressView.setText(currentMailAddress);
    }

    @Override
    public void onClick(View view) {                  
        //Sound material triggers
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        switch (view.getId()) {

        case R.id.account_mail_submit_button:
            // checkNull returns true when the input is unusable; only false lets the submit go
            // ahead.
            if(!checkNull()) {
                // After checkNull passes, both fields hold the same text, so taking the second one
                // is enough; only the stored copy is trimmed.
                newMail = newMailAddress2View.getText().toString().trim();
                parseSubmit();
            }
            break;
        default:
            break;
        }
    }

    /**
     * 確定ボタンを押すの時、空の検出
     * @return boolean
     */
    private boolean checkNull() {
        return MATHelper.isEmpty(newMailAddressView.getText().toString()) ||
                MATHelper.isEmpty(newMailAddress2View.getText().toString()) ||
                !newMailAddressView.getText().toString().equals(newMailAddress2View.getText().toString());
    }

    private void parseSubmit() {
        String params = getUserTokenInfo() + "&" +
                String.format("new_email=%s", newMail);
        DataLoader dataLoader = new DataLoader(activity, updateUrl, submitHandler);
        dataLoader.execute(params);
    }
}
