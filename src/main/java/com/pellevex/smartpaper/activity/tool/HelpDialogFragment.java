/*
 * Shows the bundled help page from the app's assets in a dialog with no title bar. The dialog
 * closes from its close button or a touch outside. onCreateView sets up the WebView with caching,
 * storage, form saving, geolocation and JavaScript switched off before loading the page. onResume
 * stretches the dialog window to fill the screen.
 */
package com.pellevex.smartpaper.activity.tool;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pellevex.smartpaper.R;

public class HelpDialogFragment extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wb_widget_tutorial_full, container);

        getDialog().setCanceledOnTouchOutside(true);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        WebView webView = (WebView)view.findViewById(R.id.help_web);
        // Every setting is applied before loadUrl, so the page never loads with any of them still
        // on.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDatabaseEnabled(false);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.loadUrl("file:///android_asset/tut/help.html");

        view.findViewById(R.id.tut_full_close).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume, so the dialog window is already showing when it is resized to
        // match the screen in both directions.
        Window window = getDialog().getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
    }
}
