/*
 * Lets the user change the account password. The three text fields are checked first. Then the
 * current and new passwords are posted, along with the user's token info, to
 * MATConfig.ACCOUNT_PASSWORD_UPDATE through a DataLoader. The reply arrives on submitHandler,
 * which shows a success dialog whose OK button returns to the previous screen. A failed check or
 * any other reply leaves the screen unchanged.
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
import jp.valnovel.android.hsb.util.DataLoader;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.MATAlertDialog;

import org.json.JSONObject;

public class AccountPasswordSettingFragment extends BaseFragment implements View.OnClickListener {

    private EditText currentPassView;
    private EditText newPassView;
    private EditText newPass2View;
    private Button submitButton;
    /**
     * Read from MATConfig once, when the instance is built.
     */
    private String updateUrl = MATConfig.ACCOUNT_PASSWORD_UPDATE;
    private String params;
    /**
     * Holds the trimmed new password after a passing check; nothing else in this class reads it.
     */
    private String newPassword = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title_res_id = R.string.account_pass_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.account_passowrdset_fragment_layout, container, false);
        TouchDismissUtil.dismissTouchEvent(contentView);
        initComponent(contentView);
        return contentView;
    }

    private void initComponent(View contentView) {
        currentPassView = (EditText) contentView.findViewById(R.id.account_pass_current_pass);
        newPassView = (EditText) contentView.findViewById(R.id.account_pass_newpass);
        newPass2View = (EditText) contentView.findViewById(R.id.account_pass_newpass2);
        submitButton = (Button) contentView.findViewById(R.id.account_pass_submit_button);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The click sound plays for any view routed here, before its id is checked.
        HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
        switch (v.getId()) {
            case R.id.account_pass_submit_button:
                // checkNull returns true on a failed check, so the form is submitted only when it
                // returns false. A failed check shows no message.
                if (!checkNull()) {
                    newPassword = newPass2View.getText().toString().trim();
                    parseSubmit();
                }
                break;

            default:
                break;
        }
    }

    /**
     * 检查不能为空，且两次输入的新密码一致
     */
    private boolean checkNull() {
        // Compares the untrimmed text, so "abc" and "abc " count as different even though
        // newPassword is stored trimmed.
        return MATHelper.isEmpty(currentPassView.getText().toString())
                || MATHelper.isEmpty(newPassView.getText().toString())
                || MATHelper.isEmpty(newPass2View.getText().toString())
                || !newPassView.getText().toString().equals(newPass2View.getText().toString());
    }

    private Handler submitHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MATConfig.MSG_SUCCESS:
                    // Only MSG_SUCCESS with a non-empty body is handled. The body must parse as
                    // JSON whose "status" string equals "200", e.g. {"status":"200"}. Other
                    // statuses, parse errors and other message codes are ignored with no feedback.
                    if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
                        try {
                            JSONObject jsonObject = new JSONObject(String.valueOf(msg.obj));
                            if (jsonObject != null && jsonObject.has("status") && "200".equals(jsonObject.getString("status"))) {
                                // Confirming the dialog casts the host to MainActivity and calls
                                // back, which leaves this screen.
                                MATAlertDialog.showAlertDialog(activity, null, R.string.change_psd_successfully, 0, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // back
                                        ((MainActivity) getActivity()).back();

                                    }
                                }, null, "OK", null);
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;

            }
        };
    };

    private void parseSubmit() {
        // The request body is the token query string joined by "&" to pre_password and
        // new_password. These come from the first two fields, e.g. token info +
        // "&pre_password=old&new_password=new".
        params = getUserTokenInfo() + "&"
                + String.format("pre_password=%s&new_password=%s", currentPassView.getText().toString(),
                        newPassView.getText().toString());
        DataLoader dataLoader = new DataLoader(activity, updateUrl, submitHandler);
        // Sent as a POST, with the single string passed to execute as the body.
        dataLoader.setPost(true);
        dataLoader.execute(new String[] { params });
    }
}
