package com.talvenor.socialspy.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvenor.socialspy.model.FeedItem;

/**
 * One page of the post viewer: the rendered page (or, for a URL, the linked page) in a WebView,
 * or with showSource the page's HTML as text. FeedItem is not Parcelable, so only its link is
 * kept, as the page's base URL.
 */
public final class NewsPageFragment extends Fragment {

	static NewsPageFragment newInstance(final String content, final boolean isUrl, final boolean showSource, final FeedItem item) {
		final Bundle args = new Bundle();
		args.putString("content", content);
		args.putBoolean("isUrl", isUrl);
		args.putBoolean("showSource", showSource);
		args.putString("link", item != null ? item.link : null);
		final NewsPageFragment fragment = new NewsPageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final Bundle args = getArguments();
		final String content = args.getString("content");
		// A URL has no HTML here to show as source, so it is always loaded.
		if (args.getBoolean("isUrl")) {
			final WebView webView = new WebView(getActivity());
			webView.loadUrl(content);
			return webView;
		}
		if (args.getBoolean("showSource")) {
			final TextView text = new TextView(getActivity());
			text.setText(content);
			final ScrollView scroll = new ScrollView(getActivity());
			scroll.addView(text);
			return scroll;
		}
		final WebView webView = new WebView(getActivity());
		webView.loadDataWithBaseURL(args.getString("link"), content, "text/html", "UTF-8", null);
		return webView;
	}
}
