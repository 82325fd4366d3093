/*
 * Bridges the Baidu location SDK to script calls: it reads settings, runs one-shot or repeating
 * location requests, converts each fix to JSON for the caller, and converts Baidu coordinates.
 * configManager stores accuracy, coordinate type and timeout in fields. singleLocation and start
 * read those fields when they build their LocationClient, so settings only take effect on clients
 * created after configManager runs. Both clients report through parseLocation, and stopLocation
 * halts both.
 */
package com.example.baidumlocation;

import android.text.TextUtils;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UzBaiduMLocation extends UZModule {

	/**
	 * Repeating client owned by start; it is rebuilt on every start call and stopped, but not
	 * cleared, by stopLocation.
	 */
	private LocationClient mLocationClient = null;
	/**
	 * One-shot client owned by singleLocation; any earlier instance is stopped and replaced on
	 * each call.
	 */
	private LocationClient mSingleLocationClient = null;
	/**
	 * Left at 0 until configManager runs, and 0 is then passed as the SDK timeout.
	 */
	private int mLocationTimeout;
	private String mAccuracy;
	private String mCoordinateType;

	public UzBaiduMLocation(UZWebView webView) {
		super(webView);
	}

	public void jsmethod_getPermissionState(final UZModuleContext moduleContext) {

	}

	/**
	 * Only coordinateType, accuracy and locationTimeout are kept, defaulting to "GCJ02",
	 * "device_sensors" and 10; the other options are read and discarded.
	 */
	public void jsmethod_configManager(final UZModuleContext moduleContext) {
		mCoordinateType = moduleContext.optString("coordinateType", "GCJ02");
		moduleContext.optString("filter");
		mAccuracy = moduleContext.optString("accuracy", "device_sensors");
		moduleContext.optString("activityType");
		mLocationTimeout = moduleContext.optInt("locationTimeout", 10);
		moduleContext.optInt("reGeocodeTimeout");
	}

	public void jsmethod_judge(final UZModuleContext moduleContext) {

	}

	public void jsmethod_singleLocation(final UZModuleContext moduleContext) {
		if (mSingleLocationClient != null) {
			mSingleLocationClient.stop();
			mSingleLocationClient = null;
		}
		// A fresh client per call ties the listener to this call's moduleContext, so the result
		// goes to the newest caller.
		mSingleLocationClient = new LocationClient(context());
		mSingleLocationClient
				.registerLocationListener(new BDAbstractLocationListener() {
					@Override
					public void onReceiveLocation(BDLocation location) {
						parseLocation(moduleContext, location, true);
					}

				});
		moduleContext.optBoolean("reGeocode", false);
		LocationClientOption option = new LocationClientOption();
		// If no string matches, including null before configManager, no mode is set and the SDK
		// default applies.
		if (TextUtils.equals(mAccuracy, "device_sensors")) {
			option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
		} else if (TextUtils.equals(mAccuracy, "battery_saving")) {
			option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
		} else if (TextUtils.equals(mAccuracy, "hight_accuracy")) {
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		}

		// Maps script names to SDK codes, so "BMK09LL" becomes "bd09ll"; an unknown or null type
		// leaves the SDK default.
		if (TextUtils.equals(mCoordinateType, "GCJ02")) {
			option.setCoorType("gcj02");
		} else if (TextUtils.equals(mCoordinateType, "BMK09LL")) {
			option.setCoorType("bd09ll");
		} else if (TextUtils.equals(mCoordinateType, "BMK09MC")) {
			option.setCoorType("bd09");
		}

		option.setTimeOut(mLocationTimeout);
		option.setIsNeedLocationPoiList(true);
		option.setIsNeedAddress(true);
		mSingleLocationClient.setLocOption(option);
		mSingleLocationClient.start();
	}

	/**
	 * The fields stay non-null after stopping, so a later start still takes its rebuild branch.
	 */
	public void jsmethod_stopLocation(final UZModuleContext moduleContext) {
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		if (mSingleLocationClient != null) {
			mSingleLocationClient.stop();
		}
	}

	/**
	 * Unlike singleLocation, it has no reset before creation; an existing client sends control to
	 * the else branch, which rebuilds it.
	 */
	public void jsmethod_start(final UZModuleContext moduleContext) {
			moduleContext.optBoolean("locatingWithReGeocode", true);
			if (mLocationClient == null) {
				mLocationClient = new LocationClient(context());
				mLocationClient
						.registerLocationListener(new BDAbstractLocationListener() {
							@Override
							public void onReceiveLocation(BDLocation location) {
								parseLocation(moduleContext, location, false);
							}

						});
				LocationClientOption option = new LocationClientOption();
				if (TextUtils.equals(mAccuracy, "device_sensors")) {
					option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
				} else if (TextUtils.equals(mAccuracy, "battery_saving")) {
					option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
				} else if (TextUtils.equals(mAccuracy, "hight_accuracy")) {
					option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
				}

				if (TextUtils.equals(mCoordinateType, "GCJ02")) {
					option.setCoorType("gcj02");
				} else if (TextUtils.equals(mCoordinateType, "BMK09LL")) {
					option.setCoorType("bd09ll");
				} else if (TextUtils.equals(mCoordinateType, "BMK09MC")) {
					option.setCoorType("bd09");
				}
				option.setTimeOut(mLocationTimeout);
				option.setIsNeedLocationPoiList(true);
				option.setIsNeedAddress(true);
				// Asks for a new fix every 2000 ms, so the callback fires about every two seconds
				// until it is stopped.
				option.setScanSpan(2000);
				mLocationClient.setLocOption(option);
				mLocationClient.start();
			} else {
				// Clearing the field before the recursive call makes that call take the creation
				// branch, so the recursion is one level deep and rebinds the listener to the new
				// moduleContext.
				mLocationClient.stop();
				mLocationClient = null;
				jsmethod_start(moduleContext);
			}
	}

	/**
	 * Builds a reply with status, location, locationID, networkState and reGeo. A null location
	 * gives status false, and any exception gives status false too.
	 */
	private void parseLocation(UZModuleContext moduleContext, BDLocation location, boolean isSingleLocation) {
		try {
			JSONObject ret = new JSONObject();
			if (location != null) {
				ret.put("status", true);
				JSONObject locationObj = new JSONObject();
				locationObj.put("longitude", location.getLongitude());
				locationObj.put("latitude", location.getLatitude());
				locationObj.put("altitude", location.getAltitude());
				locationObj.put("speed", location.getSpeed());
				locationObj.put("floor", location.getFloor());
				String time=location.getTime();
				Calendar c=Calendar.getInstance();
				// The SDK time string is parsed in the device's default time zone into epoch
				// milliseconds; a null or differently shaped string throws and ends in the catch.
				SimpleDateFormat spf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				c.setTime(spf.parse(time));
				locationObj.put("timestamp", c.getTimeInMillis());
				ret.put("location", locationObj);
				ret.put("locationID", location.getLocationID());
				// Map Baidu's network location type to a numeric state code
				String netType = location.getNetworkLocationType();
				if (TextUtils.equals(netType, "wf")) {
					ret.put("networkState", 1);
				} else if (TextUtils.equals(netType, "cl")) {
					ret.put("networkState", 6);
				} else if (TextUtils.equals(netType, "ll")) {
					ret.put("networkState", 7);
				} else {
					// Any other value, null included, becomes 0.
					ret.put("networkState", 0);
				}
				// Empty or null address parts become "" so every key is always present.
				JSONObject reGeoObj = new JSONObject();
				reGeoObj.put("country",
						TextUtils.isEmpty(location.getCountry()) ? "" : location.getCountry());
				reGeoObj.put("countryCode",
						TextUtils.isEmpty(location.getCountryCode()) ? "" : location.getCountryCode());
				reGeoObj.put("province",
						TextUtils.isEmpty(location.getProvince()) ? "" : location.getProvince());
				reGeoObj.put("city",
						TextUtils.isEmpty(location.getCity()) ? "" : location.getCity());
				reGeoObj.put("district",
						TextUtils.isEmpty(location.getDistrict()) ? "" : location.getDistrict());
				reGeoObj.put("street",
						TextUtils.isEmpty(location.getStreet()) ? "" : location.getStreet());
				reGeoObj.put("streetNumber",
						TextUtils.isEmpty(location.getStreetNumber()) ? "" : location.getStreetNumber());
				reGeoObj.put("cityCode",
						TextUtils.isEmpty(location.getCityCode()) ? "" : location.getCityCode());
				reGeoObj.put("adCode",
						TextUtils.isEmpty(location.getAdCode()) ? "" : location.getAdCode());
				reGeoObj.put("locationDescribe",
						TextUtils.isEmpty(location.getLocationDescribe()) ? "" : location.getLocationDescribe());
				List<Poi> list = location.getPoiList();
				JSONArray poiList = new JSONArray();
				// A null POI list would throw here and lead to the status-false reply.
				for (int i = 0; i < list.size(); i++) {
					Poi poi = list.get(i);
					JSONObject poiObj = new JSONObject();
					poiObj.put("uid", poi.getId());
					poiObj.put("name", poi.getName());
					poiObj.put("relaiability", poi.getRank());
					poiList.put(poiObj);
				}
				reGeoObj.put("poiList", poiList);
				ret.put("reGeo", reGeoObj);
				// The second success argument is true only for a successful one-shot fix;
				// repeating fixes and failures pass false.
				if (isSingleLocation) {
					moduleContext.success(ret, true);
				} else {
					moduleContext.success(ret, false);
				}
			} else {
				ret.put("status", false);
				moduleContext.success(ret, false);
			}
		} catch (Exception e) {
			moduleContext.success(new JSONObject(Collections.singletonMap("status", false)), false);
		}
	}

	/**
	 * Converts a Baidu BD09LL or BD09MC point with the SDK CoordinateConverter and returns the
	 * result as latitude and longitude.
	 */
	public void jsmethod_trans(final UZModuleContext moduleContext) {
		try {
			String srcType = moduleContext.optString("srcType", "BMK09LL");
			double latitude = moduleContext.optDouble("latitude");
			double longitude = moduleContext.optDouble("longitude");
			CoordinateConverter convert = new CoordinateConverter();
			LatLng latLng = null;
			if (TextUtils.equals(srcType, "BMK09LL")) {
				latLng = convert
						.from(CoordinateConverter.CoordType.BD09LL)
						.coord(new LatLng(latitude, longitude)).convert();
			} else if (TextUtils.equals(srcType, "BMK09MC")) {
				latLng = convert
						.from(CoordinateConverter.CoordType.BD09MC)
						.coord(new LatLng(latitude, longitude)).convert();
			}
			// Any srcType other than the two handled ones leaves latLng null, so the reply has
			// status false and no location.
			JSONObject ret = new JSONObject();
			if (latLng != null) {
				ret.put("status", true);
				JSONObject locationObj = new JSONObject();
				locationObj.put("longitude", latLng.longitude);
				locationObj.put("latitude", latLng.latitude);
				ret.put("location", locationObj);
			} else {
				ret.put("status", false);
			}
			moduleContext.success(ret, false);
		} catch (Exception e) {
			moduleContext.success(new JSONObject(Collections.singletonMap("status", false)), false);
		}
	}
}
