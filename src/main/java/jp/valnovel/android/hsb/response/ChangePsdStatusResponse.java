/*
 * Reply adding an integer verify_status to the common Response fields; it reads 0 until set.
 */
package jp.valnovel.android.hsb.response;

public class ChangePsdStatusResponse extends Response {
    private int verify_status;

    public int getVerify_status() {
        return verify_status;
    }

    public void setVerify_status(int verify_status) {
        this.verify_status = verify_status;
    }
}
