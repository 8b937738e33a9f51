/*
 * Shows one centred line of text on a white page: newInstance stores the title in the argument
 * bundle, and onCreateView reads it back into a TextView built in code, with no layout file.
 */
package com.alvano.mayi.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 评价页的空白页面，显示评价等级文字
 */
public class WhiteFragment extends Fragment {

	private static final String TITLE = "title";

	public static WhiteFragment newInstance(String title) {
		Bundle bundle = new Bundle();
		bundle.putString(TITLE, title);
		WhiteFragment fragment = new WhiteFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TextView textView = new TextView(getActivity());
		textView.setBackgroundColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		// getArguments() is non-null only when the fragment was made by newInstance; the framework
		// keeps the arguments when it recreates the fragment.
		textView.setText(getArguments().getString(TITLE));
		return textView;
	}
}
