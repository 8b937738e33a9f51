// Stand-in for the Baidu Map SDK search (com.baidu.mapapi.search.geocode): the result of a forward
// geocode, which the app never asks for.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
