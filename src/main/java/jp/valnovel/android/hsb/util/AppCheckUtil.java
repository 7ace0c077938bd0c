/*
 * Reports whether another app is installed by looking up the fixed package name tied to each
 * AppType in the PackageManager. It also holds one static mode string that other code can set and
 * read back; that value is unrelated to the install check.
 */
package jp.valnovel.android.hsb.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * APPがインストール済みかどうかチェックするためのクラス
 */
public class AppCheckUtil {
    
    public enum AppType {
        TW, FB, LINE
    }
    
    public static String VERIFY_MOBILE_NUMBER = "VERIFY_MOBILE_NUMBER";
    
    public static String VERIFY_TRANSFER_ID = "VERIFY_TRANSFER_ID";
    
    public static String REGISTER = "REGISTER";
    
    /**
     * Static, so a value set through setToMainFragmentMode lasts for the whole process until it is
     * set again; it is null until first set.
     */
    private static String toMainFragmentMode;
    
    public static String getToFragmentMainMode() {
        return toMainFragmentMode;
    }
    
    public static void setToMainFragmentMode(String toMainMode) {
        toMainFragmentMode = toMainMode;
    }
    
    /**
     * Returns false for a null context or type. Otherwise a NameNotFoundException from
     * getPackageInfo is logged and counts as not installed, and any returned PackageInfo counts as
     * installed.
     */
    public static boolean AppExist(Context context, AppType type) {
        boolean isExist = false;
        if (context != null && type != null) {
            String packageName = null;
            switch (type) {
                case TW:
                    packageName = "com.twitter.android";
                    break;
                case FB:
                    packageName = "com.facebook.katana";
                    break;
                case LINE:
                    packageName = "jp.naver.line.android";
                    break;
                    
                default:
                    break;
            }
            PackageInfo app = null;
            
            try {
                app = context.getPackageManager().getPackageInfo(packageName, 0);
                
            } catch (PackageManager.NameNotFoundException e) {
                MATLog.e("App check", type.name() + " not installed.");
            }
            
            if (app != null) {
                isExist = true;
            }
        }
        return isExist;
    }
    
}
