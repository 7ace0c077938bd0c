package jp.valnovel.android.hsb.util;

import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for putting HTML text into text views.
 */

public class TextSpanHelper {
    /**
     * setTextSpanStyle1: sets the HTML text as plain text, keeping line breaks
     */
    public static final void setTextSpanStyle1(TextView tv, String txtStr) {
        // When MATHelper.isEmpty reports the text empty, the view keeps whatever text it already
        // had.
        if (!MATHelper.isEmpty(txtStr)) {
            SpannableString ss = new SpannableString(Html.fromHtml(txtStr));
            ss.setSpan(new MClickableSpan(), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            String tempStr = ss.toString().replace("<br>", "\\n");
            tv.setText(tempStr);
        }
    }

    /**
     * replaceBlank1: removes whitespace matched by "\\s*|\t|\r"
     */
    public static String replaceBlank1(String str) {
        // Null input gives an empty string, never null.
        String dest = "";
        if (str != null) {
            // \s already matches tab, carriage return and newline, so the other alternatives never
            // match first and line breaks go too; "a b\nc" becomes "abc".
            Pattern p = Pattern.compile("\\s*|\t|\r");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * setTextSpanStyle: sets the HTML text as plain text without any whitespace
     */
    public static final void setTextSpanStyle(TextView tv, String txtStr) {
        if (!MATHelper.isEmpty(txtStr)) {
            SpannableString ss = new SpannableString(Html.fromHtml(txtStr));
            ss.setSpan(new MClickableSpan(), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Every space and line break is stripped, so words in the HTML run together; "<p>a
            // b</p>" shows as "ab".
            tv.setText(replaceBlank(ss.toString()));
        }
    }

    /**
     * replaceBlank: removes all whitespace, line breaks included
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            // Null input gives an empty string; "a\tb\r\nc d" becomes "abcd".
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    /**
     * getBlod: returns the text in bold
     */
    public static Spanned getBlod(String str) {
        // A null str becomes "<b>null</b>" by string concatenation, and any markup inside str is
        // parsed as HTML too.
        String s = "<b>" + str + "</b>";
        return Html.fromHtml(s);
    }

}
