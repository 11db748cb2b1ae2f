/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

import java.util.List;

public class MKTransitRouteResult {
	private final List<MKTransitRoutePlan> mPlans;

	MKTransitRouteResult(List<MKTransitRoutePlan> plans) {
		mPlans = plans;
	}

	public int getNumPlan() {
		return mPlans.size();
	}

	public MKTransitRoutePlan getPlan(int index) {
		return mPlans.get(index);
	}
}
