/*
 * Holds app-wide constants (preference keys, default URLs, intent-URL markers, request codes) and
 * the logic that routes WebView navigations. checkWebviewLanding decides for each URL whether the
 * WebView loads it, the Play Store opens it, or another app is launched. For "intent:" URLs,
 * getIntentBody rebuilds a launchable URI and getIntentPkg finds the package for the store
 * fallback. Both helpers parse the ";"-separated key=value section after "#Intent".
 */
package com.mirabex.mobile.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.mirabex.mobile.PlayoneApp;

public class Global {
    /*
    *
    * 공통으로 사용하는 전역변수를 Class로 선언해서 사용한다.
    * */

    /*
    *
    * 전역변수 (Static 데이터)
    * SharedPreferences에 값이 없을 경우, Static 값을 대신 사용한다.
    *
    * */
    public static final String GAMEONE_MAIN_KEY = "main_url";
    public static final String GAMEONE_MAIN_URL = "http://www.portal.example/";
    public static final String GAMEONE_MAIN_URL_SWIPE = "http://www.portal.example/#";
    public static final String GAMEONE_MAIN_URL_SUB = "http://www.portal.example";

    public static final String GAMEONE_IMAGE_UPLOAD_KEY = "gameone_img_upload_url";

    public static final String GAMEONE_SCREEN_AUDIO_KEY = "gameone_screen_audio_key";


    //Common Key
    public static final String FCM_TOKEN = "FCM_TOKEN";
    public static final String FCM_UPDATE = "FCM_UPDATE";
    public static final String TEMP_UPLOAD_PARAM = "TEMP_UPLOAD_PARAM";


    //Const Value
    public final static String TAG = "Info";              //Default Log_Tag
    public final static String INTENT_PROTOCOL_START = "intent:";
    public final static String INTENT_PROTOCOL_INTENT = "#Intent;";
    public final static String INTENT_PROTOCOL_END = ";end;";
    public final static String GOOGLE_PLAY_STORE_PREFIX = "market://details?id=";


    //Fragment Code
    public final static int ACTIVITY_RESULT_JS = 9001;
    public static final int CODE_FRAG_SINGLE_IMAGE_CROP = 1001;
    public static final int CODE_FRAG_SINGLE_IMAGE_NONCROP = 1002;
    public static final int CODE_FRAG_MULTI_IMAGE = 1003;
    public static final int CODE_FRAG_CAMERA_DIRECT = 1004;
    public static final int CODE_FRAG_IMAGE_TEAMTALK = 1005;


    //Get Gameone ImageUploadUrl
    public final static String getGameoneImageUploadUrl() {
        // Returns the stored upload URL, or the built-in default when the preference is not set.
        return PlayoneApp.getInstance().getSpStringValue(GAMEONE_IMAGE_UPLOAD_KEY, "https://www.portal.example/global/exec/picture");
    }

    //Apps Scheme Check
    public static boolean checkWebviewLanding(WebView view, String redirectUrl) {

        // 일반 웹 주소는 WebView에서 로드
        if (redirectUrl.startsWith("http:") || redirectUrl.startsWith("https:")) {
            view.loadUrl(redirectUrl);
            return false;
        }

        // 구글 플레이 설치 URL일 경우
        if (redirectUrl.startsWith("market://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(redirectUrl);
            intent.setData(uri);
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
            // Returns true even when no app handles market: links, so the URL is then dropped.
            return true;
        }

        // Intent 프로토콜 처리 (스킴)
        if (redirectUrl.startsWith(Global.INTENT_PROTOCOL_START)) {
            try {
                // 앱 실행 시도
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntentBody(redirectUrl))));
                return true;
            } catch (ActivityNotFoundException e) {
                // 구글 플레이로 이동
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Global.GOOGLE_PLAY_STORE_PREFIX + getIntentPkg(redirectUrl))));
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }
        }
        return false;
    }

    //Intent URL에서 패키지명 추출
    public static String getIntentPkg(String uri) {
        // When "#Intent" is absent, indexOf gives -1, so parsing starts at character -1 + 7 = 6 of
        // the whole string.
        String iTarget = uri.substring(uri.indexOf("#Intent") + "#Intent".length());
        String[] iParams = iTarget.split(";");
        String iPackage = "";
        String scheme = "";
        for (String iParam : iParams) {
            String[] iKeyVal;
            try {
                // A "package=" parameter with no value splits to one element, so [1] throws and is
                // swallowed, leaving the result "". A value containing "=" keeps only the part
                // before its second "=".
                iKeyVal = iParam.split("=");
                if (iKeyVal[0].equals("package")) {
                    iPackage = iKeyVal[1];
                }
                if (iKeyVal[0].equals("scheme")) {
                    scheme = iKeyVal[1];
                }
            } catch (Exception e) {
            }
        }
        return iPackage;
    }

    public static String getIntentBody(String uri) {
        String iTarget = uri.substring(uri.indexOf("#Intent") + "#Intent".length());
        String[] iParams = iTarget.split(";");
        String iPackage = "";
        String scheme = "";
        for (String iParam : iParams) {
            String[] iKeyVal;
            try {
                iKeyVal = iParam.split("=");
                if (iKeyVal[0].equals("package")) {
                    iPackage = iKeyVal[1];
                }
                if (iKeyVal[0].equals("scheme")) {
                    scheme = iKeyVal[1];
                }
            } catch (Exception e) {
            }
        }
        System.out.println("패키지명 : " + iPackage);
        System.out.println("스키마 : " + scheme);
        // Without a "#Intent" marker the whole string is used. The "intent:" prefix is then cut
        // off.
        String iTarget2 = uri.indexOf("#Intent") < 0 ? uri : uri.substring(0, uri.indexOf("#Intent"));
        String targetUri = iTarget2.substring(Global.INTENT_PROTOCOL_START.length());
        if (scheme != "") {
            targetUri = scheme + ":" + targetUri;
        }
        return targetUri;
    }
}
