/*
 * Static helpers for display metrics, network checks, HTTP fetches, bitmap decoding, ad HTML
 * templates and action tracking. makeBanner and makePopup build HTML pages that call into a
 * JavaScript object named interface once their image loads; makePopup escapes the image URL with
 * escapeJavaScriptString. getUrlToInputStream calls checkNetwork first and skips the request when
 * neither a mobile nor a Wi-Fi link is up. track reads a stored device ID from shared preferences
 * and hands a tracking URL to LorveraHTTPManager. The class has no fields and every method is
 * static.
 */
package com.lorvera.sdk.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.lorvera.sdk.core.modal.LorveraModal;
import com.lorvera.sdk.utilities.Helper.LorveraHTTPManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class LorveraUtil
{

    public static boolean enableLorveraBanner()
    {
        return true; // default enable lorvera banner
    }

    public static boolean supportHardwareAccelerated()
    {
        // True from API 11 (Honeycomb) onward, the level at which Android added
        // hardware-accelerated drawing for views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return true;
        else
            return false;
    }

    /**
     * @param activity 畫面上下文
     * @param px       dp值
     * @return real pix值
     */
    public static int getRealPixel(Activity activity, int px)
    {
        // A null activity gives 0 rather than throwing, so callers get a zero size instead of a
        // crash.
        if (null == activity)
            return 0;
        final float scale = activity.getResources()
                .getDisplayMetrics().density;
        // Scales dp by the screen density and rounds half up. At density 1.5, 3 dp gives 4.5 + 0.5
        // = 5.0, which is cast to 5; at density 2.0, 10 dp gives 20.5, which is cast to 20.
        return (int) (px * scale + 0.5f);
    }

    /**
     * @param context 畫面上下文
     * @param px      dp值
     * @return real pix值
     */
    public static int getRealPixel(Context context, int px)
    {
        // Same conversion and null handling as the Activity overload, for callers that hold only a
        // Context.
        if (null == context)
            return 0;
        final float scale = context.getResources()
                .getDisplayMetrics().density;
        return (int) (px * scale + 0.5f);
    }

    /**
     * @param link href link
     * @param img  img
     * @param w    image width
     * @param h    image height
     * @return html string
     */
    public static String makeBanner(String img, String link, int w, int h)
    {
        String html = "";

        // The viewport meta tag makes the WebView lay out at device width. In the script,
        // imageOnLoad runs from the img onload handler below, reports the image's natural width
        // and height through interface.getImageSize and then calls interface.pageIsFinishLoading,
        // so the hosting WebView must expose an object named interface for these calls to succeed.
        html += "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, user-scalable=1\" />";

        // <!--css-->
        html += "<style>"
                + "body{margin:0;font-size:x-small;}"
                + ".ads{text-align:right;padding-right:5;color:#000000;font-size:8pt;font-family:Helvetica}"

                + ".adsHot{color:#E05C12;font-weight:bold;}"
                + ".adsMob{color:#9DB103;font-weight:bold;}"
                + "</style>";
        // <!-- script -->
        html += "<script type=\"text/javascript\">"
                + "function getImageWidth() {var img = document.getElementsByTagName(\"img\");return img[0].naturalWidth;}"
                + "function getImageHeight() {var img = document.getElementsByTagName(\"img\");return img[0].naturalHeight;}"
                + "function setImageSize(width, height) {var img = document.getElementsByTagName(\"img\");img[0].width = width;img[0].height = height;document.body.offsetLeft = 0;}"

                + "function imageOnLoad() {interface.getImageSize(getImageWidth(), getImageHeight());interface.pageIsFinishLoading();}"
                + "</script>";

        html += "</head><body><div style=\"text-align:center;\">";



        // link must be non-null, because length() is called on it; an empty link leaves the image
        // without an anchor around it.
        if (link.length() > 0)
            html += "<a href=\"" + TextUtils.htmlEncode(link) + "\">";

        // String.valueOf turns a null img into the text "null". htmlEncode escapes quotes, angle
        // brackets and ampersands, so the URL stays inside the src attribute. The 100% width and
        // height stretch the image to fill the centered div.
        html += "<img src=\"" + TextUtils.htmlEncode(String.valueOf(img)) + "\" border=\"0\" width=100% height=100% onload=\"imageOnLoad()\" />";

        if (link.length() > 0)
            html += "</a>";

        html += "</div></body></html>";

        return html;
    }

    /**
     * @param img  popup圖
     * @param link 連結
     * @param popw popup web的width
     * @param poph popup web的height
     * @return popup template的html string
     */
    public static String makePopup(String img, String link, int popw, int poph)
    {
        String html = "";

        popw = poph = -1;
        if (popw > 0 && poph > 0)
        {
            String anchorStartTag = "";
            String anchorEndTag = "";
            if (link != null)
            {
                anchorStartTag = "<a id=\"hotmobimg\" name=\"hotmobimg\" href=\"" + TextUtils.htmlEncode(link) + "\">";
                anchorEndTag = "</a>";
            }
            final String javascript = "<script language=\"javascript\"> var img; var imageOrgWidth; var imageOrgHeight; function resize() { var innerWidth = " + popw + "; var innerHeight = " + poph + "; var imageWidth = imageOrgWidth; var imageHeight = imageOrgHeight; var guessWidth = 0; var guessHeight = 0; var rate = innerWidth/imageWidth; guessWidth = innerWidth; guessHeight = imageHeight*rate; if(guessHeight > innerHeight) { var rate2 = innerHeight/imageHeight; guessWidth = imageWidth*rate2; guessHeight = innerHeight; } document.getElementById(\"img1\").style.width = "
                    + "guessWidth"
                    + "; document.getElementById(\"img1\").style.height = "
                    + "guessHeight"
                    + "; interface.pageIsFinishLoading();} window.onload = function() { img = new Image(); img.src = \""
                    + escapeJavaScriptString(img)
                    + "\"; img.id = \"img1\"; img.name = \"img1\"; img.onload = function() { imageOrgWidth = img.width; imageOrgHeight = img.height; document.getElementById(\"hotmobimg\").appendChild(img); resize();} }</script>";
            html = "<html>"
                    + javascript
                    + "<body onresize=\"resize()\" style=\"background-color:#FFFFFF;overflow:hidden;padding:0;margin:0;\" width= \"100&#37;\">"
                    + "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100&#37;\" height=\"100&#37;\" align=\"center\" valign=\"center\">"
                    + "<tr>"
                    + "<td><center>"
                    + anchorStartTag
                    + anchorEndTag
                    + "</center></td>"
                    + "</tr>"
                    + "</table>"
                    + "</body>"
                    + "</html>"
            ;
        }
        else
        {
            String anchorStartTag = "";
            String anchorEndTag = "";
            // The anchor carries the id hotmobimg because the script later appends the loaded
            // image inside that element; with a null link no anchor is written.
            if (link != null)
            {
                anchorStartTag = "<a id=\"hotmobimg\" name=\"hotmobimg\" href=\"" + TextUtils.htmlEncode(link) + "\">";
                anchorEndTag = "</a>";
            }
            // resize fits the image inside the body while keeping its aspect ratio. For a 320x480
            // body and a 640x200 image, rate 0.5 gives 320x100. For a 200x800 image, rate 1.6
            // gives a height of 1280, which exceeds 480, so rate2 0.6 gives 120x480. The image URL
            // is escaped for the JavaScript string literal, and the link is HTML-encoded for the
            // attribute.
            final String javascript = "<script language=\"javascript\"> var img; var imageOrgWidth; var imageOrgHeight; function resize() { var innerWidth = document.body.clientWidth; var innerHeight = document.body.clientHeight; var imageWidth = imageOrgWidth; var imageHeight = imageOrgHeight; var guessWidth = 0; var guessHeight = 0; var rate = innerWidth/imageWidth; guessWidth = innerWidth; guessHeight = Math.ceil(imageHeight*rate); if(guessHeight > innerHeight) { var rate2 = innerHeight/imageHeight; guessWidth = Math.ceil(imageWidth*rate2); guessHeight = innerHeight; } document.getElementById(\"img1\").style.width = "
                    + "guessWidth"
                    + "; document.getElementById(\"img1\").style.height = "
                    + "guessHeight"
                    + "; interface.pageIsFinishLoading();} window.onload = function() { img = new Image(); img.src = \""
                    + escapeJavaScriptString(img)
                    + "\"; img.id = \"img1\"; img.name = \"img1\"; img.onload = function() { imageOrgWidth = img.width; imageOrgHeight = img.height; document.getElementById(\"hotmobimg\").appendChild(img); resize(); } }</script>";
            // The body fills the view with no margin or padding and hides overflow. onresize
            // reruns resize, so the image is refitted whenever the view changes size, and the
            // table centers the anchor.
            html = "<html>"
                    + javascript
                    + "<body onresize=\"resize()\" style=\"background-color:#FFFFFF;overflow:hidden;padding:0;margin:0;\" width= \"100&#37;\">"
                    + "<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100&#37;\" height=\"100&#37;\" align=\"center\" valign=\"center\">"
                    + "<tr>"
                    + "<td><center>"
                    + anchorStartTag
                    + anchorEndTag
                    + "</center></td>"
                    + "</tr>"
                    + "</table>"
                    + "</body>"
                    + "</html>"
            ;
        }
        return html;

    }

    private static String escapeJavaScriptString(String value)
    {
        // A null value becomes the four-character text null instead of throwing.
        final String s = String.valueOf(value);
        final StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            final char c = s.charAt(i);
            if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * @param ctx 畫面上下文
     * @return true: 網路正常 false: 網路不正常
     */
    public static boolean checkNetwork(Context ctx)
    {
        // A null context counts as connected, so getUrlToInputStream goes on and tries the request
        // anyway.
        if (ctx == null)
            return true;
        final ConnectivityManager connectivity = (ConnectivityManager) ctx.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo mobile = connectivity
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        final NetworkInfo wifi = connectivity
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only mobile and Wi-Fi are checked, so a device on some other network type, such as
        // Ethernet, gets false. Both isConnectedOrConnecting and isConnected must be true, so a
        // link that is still connecting counts as down.
        if (mobile != null && mobile.isConnectedOrConnecting()
                && mobile.isConnected())
        {
            return true;
        }
        else if (wifi != null && wifi.isConnectedOrConnecting()
                && wifi.isConnected())
        {
            return true;
        }
        return false;
    }

    /**
     * @param activity 畫面上下文
     * @return 螢幕寬度
     */
    public static int getScreenWidth(Activity activity)
    {
        // Each display getter returns 0 for a null activity and otherwise reads the activity's
        // current DisplayMetrics, so width and height follow the present orientation.
        if (null == activity)
            return 0;
        return activity.getResources()
                .getDisplayMetrics().widthPixels;
    }

    /**
     * @param activity 畫面上下文
     * @return 螢幕高度
     */
    public static int getScreenHeight(Activity activity)
    {
        if (null == activity)
            return 0;
        return activity.getResources()
                .getDisplayMetrics().heightPixels;
    }

    /**
     * @param activity 畫面上下文
     * @return 螢幕Density
     */
    public static float getScreenDensity(Activity activity)
    {
        // Density is the scale relative to 160 dpi; for example, it is 2.0 on a 320 dpi screen.
        if (null == activity)
            return 0;
        return activity.getResources()
                .getDisplayMetrics().density;
    }

    /**
     * @param activity 畫面上下文
     * @return 螢幕Density DPI
     */
    public static int getScreenDensityDPI(Activity activity)
    {
        if (null == activity)
            return 0;
        return activity.getResources()
                .getDisplayMetrics().densityDpi;
    }

    /**
     * @param url request url
     * @return inputStream
     */
    public static InputStream getUrlToInputStream(Activity ctx, String url)
    {
        InputStream in = null;

        final Random random = new Random();

        // With no mobile or Wi-Fi connection, the method returns null before any request is made.
        final boolean hasNetwork = LorveraUtil.checkNetwork(ctx);

        LorveraLogController
                .debug("[LorveraUtil] getUrlToInputStream( activity = [" + ctx
                        + "], url = [" + url + "] )");

        if (!hasNetwork)
        {
            LorveraLogController
                    .debug("[LorveraUtil] getUrlToInputStream(): hasNetwork = ["
                            + hasNetwork + "]");
            return null;
        }
        HttpURLConnection conn = null;
        try
        {
            // The parameter is joined with &, so url is expected to already carry a query string:
            // "...?k=1" becomes "...?k=1&random=12345". A fresh random value makes each request
            // URL different.
            url += "&random=" + Math.abs(random.nextInt());
            LorveraLogController
                    .debug("[LorveraUtil] getUrlToInputStream(): connect to url = ["
                            + url + "] ...");
            conn = (HttpURLConnection) new URL(url)
                    .openConnection();
            // Connecting and reading each time out after 30 000 ms; a timeout lands in the catch
            // block, so the caller gets null.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.connect();
            final int responseCode = conn.getResponseCode();
            LorveraLogController
                    .debug("[LorveraUtil] getUrlToInputStream(): connect to url = ["
                            + url
                            + "] ... responseCode = ["
                            + responseCode
                            + "]");
            // Only a 200 response yields a stream. Other codes and any exception return null and
            // disconnect. This method does not close the returned stream.
            if (responseCode == HttpURLConnection.HTTP_OK)
                in = conn.getInputStream();
            else
                conn.disconnect();
        }
        catch (Exception e)
        {
            LorveraLogController.error("[LorveraUtil] getUrlToInputStream()", e);
            if (conn != null)
                conn.disconnect();
        }

        return in;
    }

    /**
     * download image from url source
     *
     * @param urlString image source
     * @return bitmap
     */
    public static Bitmap downloadImage(String urlString)
    {
        try
        {

            final URL imageUrl = new URL(urlString);
            InputStream inputStream = null;
            final HttpURLConnection conn = (HttpURLConnection) imageUrl
                    .openConnection();
            // Only a 20 s connect timeout is set here; no read timeout is set.
            conn.setConnectTimeout(20000);
            conn.setDoInput(true);
            conn.connect();

            // A non-200 response gives null, and decodeStream also gives null when the bytes are
            // not an image, so callers must handle null in both cases.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                inputStream = conn.getInputStream();
                final Bitmap bitmap = BitmapFactory
                        .decodeStream(inputStream);
                inputStream.close();
                return bitmap;
            }
            else
                return null;
        }
        catch (IOException e)
        {
            // A malformed URL and an I/O failure both end here, since MalformedURLException is an
            // IOException; the error is logged and null is returned.
            LorveraLogController.error("[LorveraUtil] downloadImage()", e);
            return null;
        }
    }

    /**
     * Get bitmap from base 64 string
     *
     * @param base64Str base 64 encoded image
     * @param density   density set on the bitmap
     * @return bitmap
     */
    public static Bitmap getBitmapFromBase64String(String base64Str, int density)
    {
        // Base64.DEFAULT accepts line breaks and padding; input that is not valid Base64 makes
        // decode throw IllegalArgumentException, which is not caught here.
        final byte[] decodedString = Base64.decode(base64Str,
                Base64.DEFAULT);

        final Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0,
                decodedString.length);

        // The density tag makes Android scale the bitmap when it is drawn. For example, tagged
        // DENSITY_XXXHIGH (640), a 640-pixel-wide image draws 160 dp wide.
        // The decoder gives null for bytes that are no image.
        if (image != null) {
            image.setDensity(density);
        }

        return image;
    }

    /**
     * Get bitmap from base 64 string
     *
     * @param base64Str base 64 encoded image
     * @return bitmap
     */
    public static Bitmap getBitmapFromBase64String(String base64Str)
    {
        // DENSITY_XXXHIGH treats the source image as 4x assets relative to the 160 dpi baseline.
        return getBitmapFromBase64String(base64Str, DisplayMetrics.DENSITY_XXXHIGH);
    }

    public static boolean isTablet(Context context)
    {
        // Masks screenLayout down to its size bits and counts LARGE and XLARGE as tablets, since
        // the size constants rise from small to xlarge; NORMAL and SMALL give false. context must
        // be non-null.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static void track(LorveraModal bean, String adCode, String action, Activity currentActivity)
    {

        String cString = null;
        String url = bean.url;

        try
        {
            // Takes the c query parameter from the ad's own URL. If c appears more than once, the
            // last value wins; if it is absent, cString stays null. A malformed bean.url ends the
            // method with no request and no log.
            URI uri = new URI(url);

            List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");

            for (NameValuePair param : params)
            {
                if (param.getName().equals("c"))
                {
                    cString = param.getValue();
                }

            }

        }
        catch (URISyntaxException e)
        {
            return;

        }

        try
        {

            // Tracking happens only when a non-empty device ID is already stored under
            // lorveraDeviceId in the LorveraDeviceID preferences file; otherwise the method
            // returns without a request.
            SharedPreferences sharedPreferences = currentActivity.getSharedPreferences("LorveraDeviceID", Context.MODE_PRIVATE);
            String deviceId = sharedPreferences.getString("lorveraDeviceId", "");
            if (deviceId.equals(""))
            {
                return;
            }
            // k comes from bean.adCode and c is URI-encoded, while action and deviceId are
            // appended as they are.
            String lorveraTrackUrl = "https://track.adservice.example/onAction?a=" + action + "&k=" + bean.adCode + "&c=" + Uri.encode(cString) + "&i=" + deviceId;

            // LorveraHTTPManager sends the request. Any exception thrown while building or
            // starting it is logged here and not rethrown.
            LorveraHTTPManager httpManager = new LorveraHTTPManager(currentActivity);
            httpManager.startRequest(lorveraTrackUrl);

            return;
        }
        catch (Exception error)
        {
            LorveraLogController.error("[LorveraUtil] track() error: " + error);
            return;
        }

    }

    public static boolean isApplicationSupportLocationService(Context mContext)
    {
        // Either fine or coarse location permission is enough for this to return true.
        if (hasLocationPermission(mContext))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean hasLocationPermission(Context context)
    {
        return (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, context) ||
                hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context));
    }

    private static boolean hasPermission(String permission, Context context) {
        // ContextCompat.checkSelfPermission works on every API level; below API 23 it reports the
        // install-time grant from the manifest.
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context,
                permission);
    }
    public static int getNavigationBarHeight(Context mContext)
    {
        Point realSize = getRealDisplaySize(mContext);
        Point displaySize = getDisplaySize(mContext);
        if(displaySize.x < realSize.x){
            return displaySize.y;
        }
        // When the usable height is shorter than the real height, the gap is returned as the bar
        // height: a real size of 1080x1920 and a usable size of 1080x1794 give 126. Below API 14
        // the real size stays 0x0, so neither check passes and 0 is returned.
        if(displaySize.y < realSize.y){
            return realSize.y - displaySize.y;
        }
        return 0;

    }
    /**
     * Display.getSize gives the area available to the app, which leaves out system decorations
     * such as the navigation bar.
     */
    private static Point getDisplaySize(Context context){
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point point = new Point();
        display.getSize(point);
        return point;
    }
    private static Point getRealDisplaySize(Context context){
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        // API 17 and later have a public getRealSize. API 14 to 16 reach getRawWidth and
        // getRawHeight through reflection. Older versions leave the point at 0,0. If reflection
        // fails, the stack trace is printed and the point keeps whatever was already set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // hidden raw size getters on older platforms
            try {
                Method method = Display.class.getMethod("getRawWidth");
                point.x =(Integer) method.invoke(display);
                method = Display.class.getMethod("getRawHeight");
                point.y =(Integer) method.invoke(display);
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }
        }
        return point;
    }


}
