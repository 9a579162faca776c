/*
 * Receives a deep-link intent, removes a fixed prefix from its data string, and relaunches the
 * main activity with the rest as the deepLinkUrl extra, then finishes so it does not stay in the
 * back stack.
 */
package com.mirabex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class GameoneDeepLinkActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gameone_deep_link);

        Intent intent = getIntent();
        String dataString = intent.getDataString();

        String deepLinkUrl = dataString.replace("playoneapp://link?", "");

        Log.d("Info", "딥링크 액티비티 >> " + deepLinkUrl);

        intent = new Intent(GameoneDeepLinkActivity.this, GameoneMainActivity.class);
        intent.putExtra("deepLinkUrl", deepLinkUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }
}
