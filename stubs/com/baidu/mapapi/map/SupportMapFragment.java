// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map): a support Fragment whose view is a plain
// FrameLayout. It draws no map; its BaiduMap keeps the map's state, and a touch on the view goes to
// the map's touch listener.
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final BaiduMap baiduMap = new BaiduMap();

	/**
	 * The options are ignored, unlike Baidu's SDK, which applies them to the map it shows.
	 */
	public static SupportMapFragment newInstance(BaiduMapOptions options) {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				baiduMap.touch(event);
				return true;
			}
		});
		return view;
	}

	public BaiduMap getBaiduMap() {
		return baiduMap;
	}
}
