// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search.poi): the details of one place. The
// app asks for none, so this stand-in never makes one.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {

	String name;
	String address;

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}
}
