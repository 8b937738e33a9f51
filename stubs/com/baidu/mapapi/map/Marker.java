// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map): a marker shown on the map. This stand-in
// shows none, so no marker is ever clicked; the type is here for OnMarkerClickListener.
package com.baidu.mapapi.map;

public class Marker {
}
