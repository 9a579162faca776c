/*
 * Builds "javascript:" URLs that call a page function inside try/catch and logs any error to the
 * page console. It is also a Runnable that loads such a URL into a WebView, so the call can be
 * posted to the view's thread. queryStringToJSON turns a query string into a JSONObject.
 */
package com.mirabex.mobile.utils;

import android.webkit.WebView;

import org.json.JSONObject;

public class JsUtils implements Runnable {
    private String js;
    private WebView view;

    public JsUtils(WebView view, String js) {
        this.js = js;
        this.view = view;
    }

    @Override
    public void run() {
        // Loading a javascript: URL evaluates it in the page currently shown.
        this.view.loadUrl(this.js);
    }

    /**
     * Example: getJavaScript("f", "a'b", 3) gives
     * javascript:try{f('a\'b',3)}catch(error){console.error(error.message);}. Non-string values
     * are appended as bare literals, and null becomes null. With no params, the name is appended
     * without parentheses, so it is evaluated but not called.
     */
    public static String getJavaScript(String fnName, Object... params) {
        StringBuilder jsb = new StringBuilder();
        jsb.append("javascript:");
        jsb.append("try{");
        jsb.append(fnName);
        if (params.length > 0) {
            jsb.append("(");
            String prefix = "";
            for (Object param : params) {
                jsb.append(prefix);
                prefix = ",";
                if (param instanceof String) {
                    jsb.append("'");
                    // 작은따옴표 문자열 안에 그대로 들어가도록 escape (javascript: URL 의 % 디코딩 포함)
                    param = ((String) param).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
                            .replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029").replace("%", "\\x25");
                }
                // Strings arrive here already escaped. They are framed by the quotes added before
                // and after.
                jsb.append(param);
                if (param instanceof String) {
                    jsb.append("'");
                }
            }
            jsb.append(")");
        }
        jsb.append("}");
        jsb.append("catch(error){");
        jsb.append("console.error(error.message);");
        jsb.append("}");
        return jsb.toString();
    }

    /**
     * Example: "a=1&b&c=2=3" gives {"a":"1","c":"2"}. A bare key like b ends up absent, because
     * put with a null value removes the name. Values are not URL-decoded, and a later duplicate
     * key overwrites an earlier one. A null input is caught and gives an empty object.
     */
    public static JSONObject queryStringToJSON(String queryString) {
        JSONObject json = new JSONObject();
        try {
            for (String param : queryString.split("&")) {
                try {
                    String pair[] = param.split("=");
                    if (pair.length > 0) {
                        json.put(pair[0], null);
                    }

                    if (pair.length > 1) {
                        json.put(pair[0], pair[1]);
                    }
                }
                catch (Exception e) {
                    // 무시
                }
            }
        }
        catch (Exception e) {
            // 무시
        }

        return json;
    }
}
