// Stand-in for the Baidu Location SDK (com.baidu.location): the device's own LocationManager
// gives the fix. Each start() delivers one fix to the registered listeners on the main thread:
// the last known location of the GPS provider, else of the network provider, else a failed fix
// with Double.MIN_VALUE coordinates. Where the option asks for the address, province and city
// come from the Geocoder that the map SDK stand-in keeps (SDKInitializer).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	/** 已经发出、尚未送到的一次定位 */
	private boolean pending;

	private final Runnable fix = new Runnable() {
		@Override
		public void run() {
			pending = false;
			BDLocation location = locate();
			for (BDLocationListener listener : new ArrayList<>(listeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (pending) {
			return;
		}
		pending = true;
		handler.post(fix);
	}

	public void stop() {
		if (pending) {
			handler.removeCallbacks(fix);
			pending = false;
		}
	}

	private BDLocation locate() {
		BDLocation location = new BDLocation();
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last == null) {
			last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (last == null) {
			return location;
		}
		// Device coordinates pass through as they are and coorType is never applied, unlike
		// Baidu's SDK, which converts them to the requested system such as bd09ll.
		location.latitude = last.getLatitude();
		location.longitude = last.getLongitude();
		location.radius = last.getAccuracy();
		Geocoder geocoder = SDKInitializer.getGeocoder();
		if (option.isNeedAddress && geocoder != null) {
			try {
				List<Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address address = addresses.get(0);
					location.province = address.getAdminArea();
					location.city = address.getLocality() != null ? address.getLocality() : address.getAdminArea();
				}
			} catch (IOException e) {
				// 没有地址，只给坐标
			}
		}
		return location;
	}
}
