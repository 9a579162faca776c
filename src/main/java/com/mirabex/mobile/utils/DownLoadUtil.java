/*
 * Queues a file download with the system DownloadManager and reports the outcome to an optional
 * listener. Each download call registers downloadReceiver for completion broadcasts and keeps the
 * id returned by enqueue. The receiver ignores broadcasts for other ids, unregisters itself on the
 * matching one, queries the final status and calls onSuccess or onFail. mDownloadId holds only the
 * latest id, so one instance follows one download at a time.
 */
package com.mirabex.mobile.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public class DownLoadUtil {

    /*
        1. download(주소, 파일이름, 경로)
        2. download(주소, 파일이름, 경로, OnDownLoadListener)
    */

    private Context mContext;
    private DownloadManager mManager;
    private OnDownLoadListener mListener;
    private long mDownloadId;

    public DownLoadUtil(Context context, DownloadManager manager) {
        this.mContext = context;
        this.mManager = manager;
    }

    /**
     * The listener is stored before the download is queued, so it is already in place when the
     * completion broadcast arrives. It stays set for later downloads on the same instance.
     */
    public void download(String serverPath, String fileName, String type, OnDownLoadListener listener) {
        mListener = listener;
        download(serverPath, fileName, type);
    }

    public void download(String downUrl, String fileName, String type) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downUrl));
        request.allowScanningByMediaScanner(); // 미디어 스캐너 설정
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); // 다운로드시 상태 알림바에 표시
        // type is a public directory type such as Environment.DIRECTORY_DOWNLOADS, and the file is
        // saved in a fixed subfolder of that directory.
        request.setDestinationInExternalPublicDir(type, "gameone/" + fileName); // 다운로드 파일 위치 지정 (public)
        // The receiver is registered before enqueue, so a download that finishes quickly is not
        // missed.
        mContext.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        mDownloadId = mManager.enqueue(request);
    }


    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == mDownloadId) {
                // The receiver unregisters itself on the first matching broadcast, so it does not
                // stay registered with mContext.
                mContext.unregisterReceiver(this);

                // 다운이 완료됬는지 조회
                Bundle extras = intent.getExtras();
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
                Cursor c = mManager.query(query);

                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Statuses other than successful or failed, such as paused or pending, call
                    // neither listener method.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {

                        // 완료(리스너 등록 안했을 시 NPE)
                        if (mListener != null)
                            mListener.onSuccess();
                    } else if (status == DownloadManager.STATUS_FAILED) {

                        // 실패 (리스너 등록 안했을 시 NPE)
                        if (mListener != null)
                            mListener.onFail();
                    }
                }
                c.close();
            }
        }
    };


    /*
     *  1. onSuccess() : 다운로드 성공
     *  2. onFail() : 다운로드 실패
     */

    interface OnDownLoadListener {
        void onSuccess();
        void onFail();
    }


}
