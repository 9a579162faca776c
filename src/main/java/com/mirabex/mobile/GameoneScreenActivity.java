/*
 * Hosts a full-screen WebView whose page drives native audio and video playback through a
 * JavaScript bridge registered as "MiraBexScreen". The page sends a JSON playlist and a background
 * track. Playlist items play one after another on a shared TTS MediaPlayer, and each completion
 * pulls the next item from the front of m_arrPlayList; the BGM player plays one file until it
 * ends. Media is read from the app's external Music directory, which an AudioDownloader started in
 * onCreate refreshes after asking the user whenever the server's file-list version is newer than
 * the stored one. A Wi-Fi lock and the keep-screen-on flag are held from onCreate until onDestroy.
 */
package com.mirabex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.mobile.object.AudioFile;
import com.mirabex.mobile.object.AudioResponse;
import com.mirabex.mobile.utils.Global;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameoneScreenActivity extends AppCompatActivity {

    private WebView screenWebView;
    private View m_llFullVideo;
    private VideoView m_fullVideo;
    private View m_llSectionVideo;
    private VideoView m_sectionVideo;
    private View m_rlProgress;
    /**
     * Lets the anonymous listeners, bridge methods and worker threads reach this activity; it is
     * set in onCreate and nothing here clears it.
     */
    private Activity thisActivity;
    /**
     * Plays the page's playlist items one at a time; it is reset before each new item, and if
     * resetting throws it is replaced with a fresh instance.
     */
    private MediaPlayer m_ttsPlayer;
    /**
     * Plays a single background track; its completion listener resets it, so the track does not
     * loop.
     */
    private MediaPlayer m_bgmPlayer;
    /**
     * Acquired in onCreate and released in onDestroy, so the Wi-Fi radio stays awake while
     * streamed items or downloads are in use.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Pending playlist items, consumed from the front by checkPlayList; startAudio replaces the
     * whole contents.
     */
    private ArrayList<AudioFile> m_arrPlayList = new ArrayList<AudioFile>();

    /**
     * Number of URLs queued in the last download batch; completeReceiver compares its count
     * against this.
     */
    private int audioFileListCount = 0;
    /**
     * Counts every download-complete broadcast received while completeReceiver is registered.
     */
    private int downloadCompleteCount = 0;

    /**
     * Version from the last fetched file list; written to preferences once the download count
     * reaches the file count.
     */
    private int apiAudioVersion = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout is inflated without a title bar, in full
        // screen.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        setContentView(R.layout.activity_gameone_screen);

        thisActivity = this;

        screenWebView = findViewById(R.id.screenWebView);
        // Mixed content mode exists only from Lollipop on; with NEVER_ALLOW, an https page cannot
        // load http subresources.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
            screenWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        m_rlProgress = findViewById(R.id.rl_progress);

        m_fullVideo = findViewById(R.id.m_fullVideo);
        m_llFullVideo = findViewById(R.id.ll_fullvideo);

        m_sectionVideo = findViewById(R.id.m_sectionVideo);
        m_llSectionVideo = findViewById(R.id.ll_sectionvideo);

        m_ttsPlayer = new MediaPlayer();
        m_ttsPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while audio plays with the screen off; this
        // needs the WAKE_LOCK permission.
        m_ttsPlayer.setWakeMode(getBaseContext(), PowerManager.PARTIAL_WAKE_LOCK);

        m_bgmPlayer = new MediaPlayer();
        m_bgmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        m_bgmPlayer.setWakeMode(getBaseContext(), PowerManager.PARTIAL_WAKE_LOCK);

        WifiManager wm = (WifiManager)getBaseContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        wifiLock.acquire();

        // Both video containers start hidden; a bridge call shows one, and its completion listener
        // hides it again.
        m_llFullVideo.setVisibility(View.GONE);

        m_llSectionVideo.setVisibility(View.GONE);

        m_fullVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                m_llFullVideo.setVisibility(View.GONE);
                Log.d("Info", "oncomplete");
            }
        });


        // setVideoURI prepares asynchronously, so playback starts here once the clip is ready.
        m_sectionVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d("Info", "onPrepared");
                m_sectionVideo.start();
            }
        });

        m_sectionVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                m_llSectionVideo.setVisibility(View.GONE);
                Log.d("Info", "oncomplete");
            }
        });


        m_fullVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d("Info", "onPrepared");
                m_fullVideo.start();
            }
        });

        // checkPlayList only calls prepare() on a new data source; playback of each item starts
        // here.
        m_ttsPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d("Info", "tts onPrepared");
                m_ttsPlayer.start();
            }
        });

        // Each finished item advances the queue: checkPlayList resets the player and loads the
        // next entry, so items play strictly one after another.
        m_ttsPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d("Info", "tts onComplete");
                checkPlayList();
            }
        });

        m_bgmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d("Info", "bgm onPrepared");
                m_bgmPlayer.start();
            }
        });

        // Resetting after one pass means the background track plays once; another bgm from
        // startAudio is needed to hear it again.
        m_bgmPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d("Info", "bgm onComplete");
                killBgmPlayer();
            }
        });

        WebSettings settings = screenWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // LOAD_NO_CACHE makes every load go to the network and ignores cached copies.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Pins text scaling at 100%, so the system font-size setting does not resize the page.
            settings.setTextZoom(100);
        }
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Appends a fixed suffix to the default user agent, so every request from this WebView
        // carries it.
        settings.setUserAgentString(settings.getUserAgentString() + " ||playone_a||1.0.2||");

        // Page scripts reach the bridge under the same name; only its @JavascriptInterface methods
        // are callable.
        screenWebView.addJavascriptInterface(new MiraBexScreen(), "MiraBexScreen");

        // Checks for newer media files in the background while the page loads; onPostExecute later
        // shows its dialog on this activity.
        new AudioDownloader(this).execute();

        Bundle bundle = getIntent().getExtras();
        // The caller must pass the page address as the "url" extra; without any extras getExtras
        // returns null and this line throws.
        String url = bundle.getString("url");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        screenWebView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        // A blank page stops the current page's scripts before the players they drive are torn
        // down.
        screenWebView.loadUrl("about:blank");
        m_arrPlayList.clear();
        killTtsPlayer();
        killBgmPlayer();
        // The players were reset just above; after release they cannot be used again.
        m_ttsPlayer.release();
        m_bgmPlayer.release();
        // Pairs with the acquire in onCreate.
        wifiLock.release();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onDestroy();
    }

    /**
     * Returns the TTS player to the idle state so a new data source can be set. If stop or reset
     * throws, the player is released and swapped for a new instance with the same wake mode.
     */
    private void killTtsPlayer(){
        if (m_ttsPlayer != null){
            try {
                if (m_ttsPlayer.isPlaying()) m_ttsPlayer.stop();
                m_ttsPlayer.reset();

            }catch (Exception e){
                m_ttsPlayer.release();
                m_ttsPlayer = null;
                m_ttsPlayer = new MediaPlayer();
                m_ttsPlayer.setWakeMode(getBaseContext(), PowerManager.PARTIAL_WAKE_LOCK);

                Log.e("Info", "killTtsPlayer : " + e.getMessage());
            }
        }
    }

    /**
     * Does the same as killTtsPlayer for the background player; its own completion listener also
     * calls it.
     */
    private void killBgmPlayer(){
        if (m_bgmPlayer != null){
            try {
                if (m_bgmPlayer.isPlaying()) m_bgmPlayer.stop();
                m_bgmPlayer.reset();

            }catch (Exception e){
                m_bgmPlayer.release();
                m_bgmPlayer = null;
                m_bgmPlayer = new MediaPlayer();
                m_bgmPlayer.setWakeMode(getBaseContext(), PowerManager.PARTIAL_WAKE_LOCK);

                Log.e("Info", "killBgmPlayer : " + e.getMessage());
            }
        }
    }
    /**
     * Takes the first queued item and loads it into the TTS player; with an empty queue it only
     * resets the player, which ends the sequence. Type 1 items name a file in the external Music
     * directory, and any other type goes to setDataSource as given. The worker thread only posts
     * the load to the UI thread, where prepare() runs synchronously. A load that throws is only
     * logged, and no later item starts until checkPlayList is called again.
     */
    private void checkPlayList() {
        killTtsPlayer();
        if(m_arrPlayList.size() > 0) {
            final AudioFile file = m_arrPlayList.get(0);

            // Removed before loading, so the next completion callback sees the following item.
            m_arrPlayList.remove(0);

            if(file.getType() == 1) {
                new Thread(new Runnable() {
                    public void run() {
                        final Activity activity = thisActivity;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // For example, a file value of intro.mp3 resolves to
                                        // intro.mp3 inside the app's external Music directory.
                                        String path = getApplicationContext()
                                                .getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                                                .getAbsolutePath() + "/" + file.getFile();
                                        Log.d("Info", "mediaPlayer Type 1 : " + path);
                                        m_ttsPlayer.setDataSource(activity, Uri.parse(path));
                                        m_ttsPlayer.prepare();
                                    }catch (Exception e){
                                        Log.e("Info", "checkPlayList Type 1 : " + e.getMessage());
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }else{
                new Thread(new Runnable() {
                    public void run() {
                        final Activity activity = thisActivity;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("Info", "mediaPlayer Type 2 : " + file.getFile());
                                    try {
                                        m_ttsPlayer.setDataSource(file.getFile());
                                        m_ttsPlayer.prepare();
                                    }catch (Exception e){
                                        Log.e("Info", "checkPlayList Type 2 : " + e.getMessage());
                                    }
                                }
                            });
                        }
                    }
                }).start();

            }
        }
    }

    /**
     * Holds the methods the page calls through the bridge. WebView calls them off the UI thread,
     * so player loads and view changes are posted to the UI thread.
     */
    private class MiraBexScreen {

        /**
         * Finishing the activity runs the onDestroy cleanup; the msg argument is not used.
         */
        @JavascriptInterface
        public void closeScreenView(String msg){
            thisActivity.finish();
        }

        /**
         * Parses the page's JSON with Gson into AudioResponse; malformed JSON throws out of this
         * method.
         */
        @JavascriptInterface
        public void startAudio(final String json) throws Exception{
            Log.d("Info", "json: " + json);

            final AudioResponse response = new Gson().fromJson(json, AudioResponse.class);

            // A present playlist replaces the queue entirely and starts its first item; a missing
            // one leaves the current queue playing.
            if(response.getPlaylist() != null) {
                m_arrPlayList.clear();

                m_arrPlayList.addAll(response.getPlaylist());

                checkPlayList();
            }

            // A non-empty bgm names a file in the external Music directory; the background player
            // is reset, loads it, and starts in its onPrepared listener.
            if(!TextUtils.isEmpty(response.getBgm())) {
                killBgmPlayer();
                new Thread(new Runnable() {
                    public void run() {
                        final Activity activity = thisActivity;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String path = thisActivity.getApplicationContext().
                                                getExternalFilesDir(Environment.DIRECTORY_MUSIC).
                                                getAbsolutePath() + "/" + response.getBgm();
                                        Log.d("Info", "mediaPlayer bgm: " + Uri.parse(path));
                                        m_bgmPlayer.setDataSource(thisActivity, Uri.parse(path));
                                        m_bgmPlayer.prepare();
                                    }catch (Exception e){
                                        Log.e("Info", "startAudio : " + e.getMessage());
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }

        /**
         * msg is a file name in the external Music directory. The container is shown and the URI
         * is set; the onPrepared listener then starts the clip and the completion listener hides
         * the container.
         */
        @JavascriptInterface
        public void startFullScreenVideo(final String msg) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (thisActivity != null) {
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String path = thisActivity.getApplicationContext()
                                            .getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                                            .getAbsolutePath() + "/" + msg;
                                    Log.d("Info", "startFullScreenVideo : " + Uri.parse(path));


                                    m_llFullVideo.setVisibility(View.VISIBLE);
                                    m_fullVideo.setVideoURI(Uri.parse(path));
                                } catch (Exception e) {
                                    Log.e("Info", "startFullScreenVideo : " + e.getMessage());
                                }
                            }
                        });
                    }
                }
            }).start();
        }

        /**
         * Follows the same flow as startFullScreenVideo, but in the section-sized container.
         */
        @JavascriptInterface
        public void startSectionScreenVideo(final String msg) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (thisActivity != null) {
                        thisActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String path = thisActivity.getApplicationContext()
                                            .getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                                            .getAbsolutePath() + "/" + msg;
                                    Log.d("Info", "startSectionScreenVideo : " + Uri.parse(path));

                                    m_llSectionVideo.setVisibility(View.VISIBLE);
                                    m_sectionVideo.setVideoURI(Uri.parse(path));
                                } catch (Exception e) {
                                    Log.e("Info", "startSectionScreenVideo : " + e.getMessage());
                                }
                            }
                        });
                    }
                }
            }).start();

        }
    }

    /**
     * Stores the fetched version once the number of completion broadcasts equals the number of
     * files queued, so the next launch does not prompt again. For example, with 3 files the third
     * broadcast makes 3 == 3 and the version is saved.
     */
    private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            downloadCompleteCount++;
            Log.d("Info", downloadCompleteCount + " / " + audioFileListCount);
            if(downloadCompleteCount == audioFileListCount) {
                PlayoneApp.getInstance().setSpStringValue(Global.GAMEONE_SCREEN_AUDIO_KEY, Integer.toString(apiAudioVersion));
            }

        }
    };

    /**
     * Fetches the server's media file list off the UI thread, then on the UI thread compares its
     * version with the stored one and offers a download. As a raw AsyncTask, it ignores the result
     * object, and later steps read the parsed JSON from fileListJson.
     */
    public class AudioDownloader extends AsyncTask {

        public Activity activity;
        /**
         * Set in doInBackground and read in onPostExecute and the confirm button; stays null when
         * the request or parsing fails.
         */
        public JSONObject fileListJson;

        public AudioDownloader(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            try {
                Request request = new Request.Builder()
                        .url("http://screen.arcade-host.example/api/downloads")
                        .get()
                        .build();

                // Three-second limits on connect, read and write make an unreachable server fail
                // quickly instead of stalling the task.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .readTimeout(3, TimeUnit.SECONDS)
                        .writeTimeout(3, TimeUnit.SECONDS)
                        .build();
                Response response = client.newCall(request).execute();

                // From how it is read below, the body must be a JSON object with an int "version",
                // an array "files" of URLs and a "volume" value shown to the user.
                fileListJson = new JSONObject(response.body().string());

                return fileListJson.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached on any failure; onPostExecute then throws on the null fileListJson, and its
            // catch leaves the screen without a prompt.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            try {
                // The stored version defaults to "0", so on a first run any server version above 0
                // triggers the prompt.
                String apiVersion = PlayoneApp.getInstance().getSpStringValue(Global.GAMEONE_SCREEN_AUDIO_KEY, "0");
                int apiVer = fileListJson.getInt("version");
                // Kept for completeReceiver, which saves this number only after the downloads
                // report completion.
                apiAudioVersion = apiVer;
                // For example, stored "2" and server version 3 give 2 < 3, so the prompt shows; an
                // equal or lower server version shows nothing.
                if (Integer.parseInt(apiVersion) < apiVer) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(GameoneScreenActivity.this);

                    // Not cancelable, so the user must pick one of the two buttons.
                    alertDialog.setCancelable(false);

                    // Declining does nothing, so the stored version stays behind and the prompt
                    // returns on the next launch.
                    alertDialog.setNegativeButton("\uCDE8\uC18C", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {

                        }
                    });

                    alertDialog.setPositiveButton("\uD655\uC778", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try {
                                String basePath = thisActivity.getApplicationContext()
                                        .getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                                        .getAbsolutePath();
                                Log.d("Info", "basePath : " + basePath);
                                // Deletes every existing file in the Music directory before the
                                // new set is fetched, so files dropped from the list do not
                                // remain.
                                File[] files = new File(basePath).listFiles();
                                for(File baseFile : files) {
                                    Log.d("Info", "baseFile : " + baseFile.getAbsolutePath());
                                    baseFile.delete();
                                }
                                JSONArray filesArray = fileListJson.getJSONArray("files");
                                audioFileListCount = filesArray.length();

                                // Registered before any download is queued, so no completion
                                // broadcast arrives unheard.
                                registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                                for(int i = 0; i < filesArray.length(); i ++) {
                                    Object url = filesArray.get(i);
                                    Log.d("Info", url.toString());
                                    DownloadManager downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                                    Uri uri = Uri.parse(url.toString());
                                    List<String> segmentArray = uri.getPathSegments();

                                    DownloadManager.Request request = new DownloadManager.Request(uri);
                                    request.setTitle("MiraBexScreen Playlist");
                                    request.setDescription("File Downloading...");

                                    // Saves each file under the last segment of its URL path: a
                                    // path ending in /sounds/intro.mp3 is stored as intro.mp3,
                                    // matching the bare names the page passes to startAudio and
                                    // the video methods.
                                    request.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_MUSIC, segmentArray.get(segmentArray.size()-1));
                                    downloadManager.enqueue(request);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                    TextView showTxt = new TextView(thisActivity);
                    // The prompt text ends with the server's "volume" value in parentheses.
                    showTxt.setText("스크린 사운드 파일을 다운로드 하시겠습니까?\r\n(약 " + fileListJson.getString("volume") + ")");
                    showTxt.setGravity( Gravity.CENTER_HORIZONTAL );
                    showTxt.setTextSize(20);
                    AlertDialog alert = alertDialog.create();
                    // A TextView is used instead of a plain message so the prompt can be centered
                    // at a larger size.
                    alert.setView(showTxt);
                    alert.show();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
