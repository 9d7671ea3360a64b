/*
 * Builds an alert dialog around an inflated layout holding a title, a close button, a flipper and
 * a web view. Subclass-supplied HTML, prefixed with a style block coloured from the theme, is
 * loaded into the web view. The flipper switches to its second child once the page finishes
 * loading. Subclasses give the title and HTML, may swap the layout, and can reach the inflated
 * view through getContentView only after onCreateDialog has run.
 */
package com.welronor.jamcast.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welronor.jamcast.android.R;

public abstract class HtmlDialogFragmentBase extends DialogFragment {

	@SuppressWarnings("unused")
	private static final String TAG = "HtmlDialogFragmentBase";
	
	private View contentView;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// Keeps the fragment instance across configuration changes such as rotation.
		setRetainInstance(true);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		contentView = LayoutInflater.from(getActivity()).inflate(getLayoutResource(), null);
		
		((TextView)contentView.findViewById(R.id.title)).setText(getTitle());
		
		((Button)contentView.findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				HtmlDialogFragmentBase.this.dismiss();
			}
		});
		
		WebView webview = ((WebView)contentView.findViewById(R.id.webview));
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				
				super.onPageFinished(view, url);
				final ViewFlipper flipper = (ViewFlipper)contentView.findViewById(R.id.flipper);
				
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							flipper.setDisplayedChild(1);
							
						}
					});
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Only the one forum link is sent to an external viewer; any other URL returns
				// false, and the web view loads it itself.
				boolean handled = false;
				
				if (url.equals("http://vendor-site.example/Forum")) {
	                HtmlDialogFragmentBase.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	                handled = true;
				}
				
				return handled;
			}
		});
		
		TypedValue value = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, value, true);
        // Paints the web view with the theme's window background so it matches the dialog.
        webview.setBackgroundColor(value.data);
        
		// Given as is, not as a data: URL, so the style's colour codes (#) do not cut the page short.
		webview.loadDataWithBaseURL(null, getStyle() + getHtml(), "text/html", "utf-8", null);
		
		
		builder.setView(contentView);
		
		return builder.create();
	}
	
	protected abstract String getTitle();
	protected abstract String getHtml();
	
	/**
	 * A subclass that overrides this needs a layout with the same title, btn_close, webview and
	 * flipper IDs, because they are looked up without checks.
	 */
	protected int getLayoutResource() { return R.layout.basic_html_dialog; }
	protected final View getContentView() { return contentView; }
	
	/**
	 * Resolves two theme colours and writes each as six hex digits with the alpha masked off, so a
	 * resolved 0xFF336699 becomes #336699. Body text takes the primary colour and h1 takes the alt
	 * colour.
	 */
	protected String getStyle() {
		
		TypedValue value = new TypedValue();
		
		getActivity().getTheme().resolveAttribute(R.attr.primaryTextColor, value, true);
		int foreColor = value.data;
		getActivity().getTheme().resolveAttribute(R.attr.altTextColor, value, true);
		int headerColor = value.data;
		
		return "<style type=\"text/css\">" +
			   String.format("body { color: #%06X; }", (0xFFFFFF & foreColor)) +
			   String.format("h1 { margin-left: 0px; font-size: 14pt; color: #%06X; }", (0xFFFFFF & headerColor)) +
			   "li { margin-left: 0px; font-size: 10pt;}" +
			   "p { font-size:10pt;}" +			   
			   "ul { padding-left: 30px;}" + 
			   "</style>";
	}
	
}
