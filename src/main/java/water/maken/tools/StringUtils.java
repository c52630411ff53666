/*
 * String helpers for rendering HTML, decoding Base64 text and capitalising the first letter.
 */
package water.maken.tools;

import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class StringUtils {

    private final static Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

    public static Spanned fromHtml(String html)
    {
        //per evitare crash
        if(html == null || html.trim().length()==0)
            return Html.fromHtml("");

        // The one-argument Html.fromHtml is deprecated from Android N; FROM_HTML_MODE_LEGACY keeps
        // the older parsing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        else {
            return Html.fromHtml(html);
        }
    }

    public static String fromBase64ToString(String source)
    {
        // DEFAULT tolerates line breaks in the input; malformed Base64 makes decode throw
        // IllegalArgumentException.
        byte[] data = Base64.decode(source,Base64.DEFAULT);
        try {
            return new String(data,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String toTitleCase(String str) {

        // Only the first character changes, so "mare" gives "Mare"; an empty string throws
        // StringIndexOutOfBoundsException.
        return String.format("%c%s",Character.toUpperCase(str.charAt(0)),str.substring(1));
    }

}
