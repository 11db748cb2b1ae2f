/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

import java.util.List;

public class MKTransitRoutePlan {
	private final String mContent;
	private final List<MKLine> mLines;

	MKTransitRoutePlan(String content, List<MKLine> lines) {
		mContent = content;
		mLines = lines;
	}

	public String getContent() {
		return mContent;
	}

	public int getNumLines() {
		return mLines.size();
	}

	public MKLine getLine(int index) {
		return mLines.get(index);
	}
}
