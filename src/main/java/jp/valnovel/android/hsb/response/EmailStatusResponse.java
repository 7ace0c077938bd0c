/*
 * Reply adding an integer verify_email_status to the common Response fields; an unset value reads
 * as 0.
 */
package jp.valnovel.android.hsb.response;

public class EmailStatusResponse extends Response {
    private int verify_email_status;

    public int getVerify_email_status() {
        return verify_email_status;
    }

    public void setVerify_email_status(int verify_email_status) {
        this.verify_email_status = verify_email_status;
    }
}
