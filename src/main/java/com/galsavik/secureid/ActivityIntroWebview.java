/*
 * Shows a remote intro page in a WebView with JavaScript and built-in zoom turned on, loaded once
 * in each onCreate. The back image closes the screen.
 */
package com.galsavik.secureid;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityIntroWebview extends AppCompatActivity {

  private WebView webView;
  private ImageView backButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity__intro_webview);

    backButton = (ImageView) findViewById(R.id.btn_back);
    backButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        });

    webView = (WebView) findViewById(R.id.webViewFaq);
    // The settings are applied before loadUrl, so the first page load already uses them.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.loadUrl("https://staging.acme.example/keyguard/intro/");
  }
}
