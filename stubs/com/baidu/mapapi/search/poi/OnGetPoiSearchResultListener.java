// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search.poi): the listener of PoiSearch.
package com.baidu.mapapi.search.poi;

public interface OnGetPoiSearchResultListener {

	void onGetPoiResult(PoiResult result);

	void onGetPoiDetailResult(PoiDetailResult result);
}
