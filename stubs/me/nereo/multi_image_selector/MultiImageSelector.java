/*
 * Replacement for multi-image-selector's entry point (no registry here serves that library),
 * written from this app's callers: start(activity, requestCode) starts MultiImageSelectorActivity
 * for result, in single or multi mode, with at most count images and the caller's params.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Intent;

public class MultiImageSelector {
    public static final String EXTRA_RESULT = "select_result";
    public static final String EXTRA_JSON = "extra_json";
    static final String EXTRA_MULTI = "multi";
    static final String EXTRA_COUNT = "count";

    private boolean multi;
    private int count = 9;
    private String params;

    public static MultiImageSelector create() {
        return new MultiImageSelector();
    }

    public MultiImageSelector single() {
        multi = false;
        return this;
    }

    public MultiImageSelector multi() {
        multi = true;
        return this;
    }

    public MultiImageSelector count(int count) {
        this.count = count;
        return this;
    }

    public MultiImageSelector addParams(String params) {
        this.params = params;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class)
                .putExtra(EXTRA_MULTI, multi)
                .putExtra(EXTRA_COUNT, count)
                .putExtra(EXTRA_JSON, params);
        activity.startActivityForResult(intent, requestCode);
    }
}
