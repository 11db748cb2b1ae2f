/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Searches answered from a small gazetteer of districts and straight-line geometry. Every answer
 * goes to the listener on the main looper. Error code 100 means no result.
 */
public class MKSearch {
	private static final int ERROR_RESULT_NOT_FOUND = 100;
	private static final int EBUS_TRANSFER_FIRST = 4;
	private static final double MAX_PLACE_KM = 1000; // farther from every place: outside the map
	private static final double STOP_SPACING_KM = 0.8;
	private static final double TRANSFER_KM = 3; // longer rides get a second plan with one transfer

	/** province, city, district, latitude, longitude of the district's centre */
	private static final String[][] PLACES = {
		{ "北京市", "北京市", "东城区", "39.9288", "116.4160" },
		{ "北京市", "北京市", "西城区", "39.9123", "116.3660" },
		{ "北京市", "北京市", "海淀区", "39.9599", "116.2981" },
		{ "北京市", "北京市", "朝阳区", "39.9215", "116.4434" },
		{ "上海市", "上海市", "黄浦区", "31.2317", "121.4846" },
		{ "上海市", "上海市", "浦东新区", "31.2215", "121.5447" },
		{ "浙江省", "杭州市", "西湖区", "30.2594", "120.1300" },
		{ "四川省", "成都市", "锦江区", "30.6570", "104.0833" },
		{ "四川省", "成都市", "武侯区", "30.6422", "104.0431" },
		{ "广东省", "广州市", "越秀区", "23.1291", "113.2668" },
		{ "陕西省", "西安市", "雁塔区", "34.2135", "108.9480" },
		{ "湖北省", "武汉市", "江汉区", "30.6015", "114.2707" },
		{ "江苏省", "南京市", "玄武区", "32.0488", "118.7978" },
		{ "云南省", "昆明市", "五华区", "25.0435", "102.7046" },
		{ "黑龙江省", "哈尔滨市", "南岗区", "45.7599", "126.6690" },
		{ "新疆维吾尔自治区", "乌鲁木齐市", "天山区", "43.7935", "87.6312" },
		{ "天津市", "天津市", "和平区", "39.1172", "117.2147" },
		{ "广东省", "深圳市", "福田区", "22.5410", "114.0550" },
		{ "江苏省", "苏州市", "姑苏区", "31.3119", "120.6170" },
		{ "河南省", "郑州市", "金水区", "34.8003", "113.6606" },
		{ "山东省", "济南市", "历下区", "36.6664", "117.0766" },
		{ "山东省", "青岛市", "市南区", "36.0670", "120.4125" },
		{ "辽宁省", "沈阳市", "和平区", "41.7898", "123.4204" },
		{ "辽宁省", "大连市", "中山区", "38.9187", "121.6440" },
		{ "河北省", "石家庄市", "长安区", "38.0370", "114.5393" },
		{ "山西省", "太原市", "小店区", "37.7363", "112.5653" },
		{ "安徽省", "合肥市", "庐阳区", "31.8787", "117.2646" },
		{ "福建省", "福州市", "鼓楼区", "26.0821", "119.3036" },
		{ "江西省", "南昌市", "东湖区", "28.6851", "115.8990" },
		{ "贵州省", "贵阳市", "云岩区", "26.6049", "106.7244" },
		{ "广西壮族自治区", "南宁市", "青秀区", "22.7855", "108.4945" },
		{ "海南省", "海口市", "龙华区", "20.0313", "110.3283" },
		{ "西藏自治区", "拉萨市", "城关区", "29.6546", "91.1403" },
		{ "甘肃省", "兰州市", "城关区", "36.0571", "103.8255" },
		{ "青海省", "西宁市", "城中区", "36.6211", "101.7843" },
		{ "宁夏回族自治区", "银川市", "兴庆区", "38.4740", "106.2886" },
	};

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private MKSearchListener mListener;
	private int mTransitPolicy = EBUS_TRANSFER_FIRST;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		mListener = listener;
		return true;
	}

	public void setTransitPolicy(int policy) {
		mTransitPolicy = policy;
	}

	/** The district nearest to p, as address "province city district 附近". */
	public void reverseGeocode(GeoPoint p) {
		String[] place = nearestPlace(p);
		if (place == null) {
			answer(l -> l.onGetAddrResult(null, ERROR_RESULT_NOT_FOUND));
			return;
		}
		MKAddrInfo info = new MKAddrInfo();
		info.geoPt = p;
		info.addressComponents.province = place[0];
		info.addressComponents.city = place[1];
		info.addressComponents.district = place[2];
		info.strAddr = (place[0].equals(place[1]) ? place[1] : place[0] + place[1]) + place[2] + "附近";
		answer(l -> l.onGetAddrResult(info, 0));
	}

	/**
	 * One direct bus between the points; a ride longer than TRANSFER_KM also gets a subway plus
	 * bus plan changing halfway. The transfer-first policy lists the direct plan first, others
	 * the faster subway plan.
	 */
	public void transitSearch(String city, MKPlanNode start, MKPlanNode end) {
		List<MKTransitRoutePlan> plans = new ArrayList<MKTransitRoutePlan>();
		if (start != null && end != null && start.pt != null && end.pt != null) {
			GeoPoint from = start.pt, to = end.pt;
			plans.add(plan(line(0, from, to)));
			if (km(from, to) > TRANSFER_KM) {
				GeoPoint mid = new GeoPoint((from.getLatitudeE6() + to.getLatitudeE6()) / 2,
						(from.getLongitudeE6() + to.getLongitudeE6()) / 2);
				plans.add(plan(line(1, from, mid), line(0, mid, to)));
				if (mTransitPolicy != EBUS_TRANSFER_FIRST) {
					Collections.reverse(plans);
				}
			}
		}
		MKTransitRouteResult result = plans.isEmpty() ? null : new MKTransitRouteResult(plans);
		answer(l -> l.onGetTransitRouteResult(result, result == null ? ERROR_RESULT_NOT_FOUND : 0));
	}

	/** One result per district of the city, named after the query there. */
	public void poiSearchInCity(String city, String query) {
		MKPoiResult result = new MKPoiResult();
		for (String[] place : PLACES) {
			if (query != null && query.trim().length() > 0 && city != null
					&& (place[1].startsWith(city) || city.startsWith(place[1]))) {
				MKPoiInfo poi = new MKPoiInfo();
				poi.name = place[2] + query.trim();
				poi.pt = point(place);
				result.mPois.add(poi);
			}
		}
		boolean found = !result.mPois.isEmpty();
		answer(l -> l.onGetPoiResult(found ? result : null, 0, found ? 0 : ERROR_RESULT_NOT_FOUND));
	}

	/** Calls the listener on the main looper; without a listener (no init yet) nobody hears it. */
	private void answer(Consumer<MKSearchListener> call) {
		MKSearchListener listener = mListener;
		if (listener != null) {
			mMainHandler.post(() -> call.accept(listener));
		}
	}

	private static MKTransitRoutePlan plan(MKLine... lines) {
		StringBuilder content = new StringBuilder();
		double total = 0;
		for (MKLine line : lines) {
			content.append(content.length() == 0 ? "乘坐" : "，换乘").append(line.getTitle())
					.append("，在").append(line.getGetOnStop().name).append("上车，经过")
					.append(line.getNumViaStops()).append("站，在").append(line.getGetOffStop().name).append("下车");
			total += km(line.getGetOnStop().pt, line.getGetOffStop().pt);
		}
		content.append(String.format(Locale.CHINA, "。全程约%.1f公里。", total));
		List<MKLine> list = new ArrayList<MKLine>();
		Collections.addAll(list, lines);
		return new MKTransitRoutePlan(content.toString(), list);
	}

	/** A ride of the given type with stops every STOP_SPACING_KM, named after their district. */
	private static MKLine line(int type, GeoPoint from, GeoPoint to) {
		int via = (int) Math.max(0, Math.round(km(from, to) / STOP_SPACING_KM) - 1);
		int number = 1 + Math.floorMod(from.getLatitudeE6() / 1000 * 31 + to.getLongitudeE6() / 1000, 899);
		String title = type == 0 ? number + "路" : (1 + number % 9) + "号线";
		return new MKLine(type, title, Integer.toHexString(from.hashCode() * 31 + to.hashCode()),
				stop(from, 1), stop(to, via + 2), via);
	}

	private static MKPoiInfo stop(GeoPoint pt, int number) {
		String[] place = nearestPlace(pt);
		MKPoiInfo poi = new MKPoiInfo();
		poi.name = (place == null ? "" : place[2]) + number + "号站";
		poi.pt = pt;
		return poi;
	}

	private static String[] nearestPlace(GeoPoint p) {
		String[] best = null;
		double bestKm = MAX_PLACE_KM;
		for (String[] place : PLACES) {
			double d = km(p, point(place));
			if (d < bestKm) {
				best = place;
				bestKm = d;
			}
		}
		return best;
	}

	private static GeoPoint point(String[] place) {
		return new GeoPoint((int) Math.round(Double.parseDouble(place[3]) * 1E6),
				(int) Math.round(Double.parseDouble(place[4]) * 1E6));
	}

	/** Great-circle distance in km. */
	private static double km(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1E6), lat2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}
}
