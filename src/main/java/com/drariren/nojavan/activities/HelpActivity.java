/*
 * Applies the app font, then shows the server's help page at the server address plus
 * /web/guest/help in a WebView with JavaScript enabled.
 */
package com.drariren.nojavan.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.drariren.nojavan.R;
import com.drariren.nojavan.Tools.ChangeFont;
import com.drariren.nojavan.Tools.Variables;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ChangeFont.setFont(this, this.getWindow().getDecorView(), "sans.ttf");

        WebView wv = findViewById(R.id.helpWebView);
        wv.getSettings().setJavaScriptEnabled(true);
        // The path is appended as is, so a server address ending in a slash gives a double slash.
        wv.loadUrl(Variables.getServerAddress() + "/web/guest/help");
    }

}
