/*
 * Finds a city's coordinates by streaming XML through a pull parser and stopping at the first
 * matching city element. The constructor binds the parser to the stream as UTF-8. Each find call
 * continues from wherever the parser stopped, so a later call only searches the rest of the
 * document.
 */
package com.dorlavex.hostel.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.baidu.mapapi.GeoPoint;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CityXMLReader {
	private XmlPullParser mParser = Xml.newPullParser();
	
	public CityXMLReader(Context context, InputStream inStream) {
		try {
			mParser.setInput(inStream, "UTF-8");
		} catch (Exception e) {}
	}
	
	public GeoPoint find(String city) throws XmlPullParserException, IOException {
		int eventType = mParser.next();
		GeoPoint result = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String name;
			switch (eventType) {
			case XmlPullParser.START_TAG:
				name = mParser.getName().trim();
				if (name.equalsIgnoreCase("city")) {
					// parseCity reads the current start tag and returns null when it does not
					// match, so the scan goes on.
					result = parseCity(city);
				}
				break;
			}
			
			if (null != result) {
				break;
			}
			eventType = mParser.next();
		}
		
		return result;
	}

	private GeoPoint parseCity(String city) {
		GeoPoint result = null;
		
		// Attributes are read by position as name, longitude, latitude. Elements with any other
		// count are skipped, and an empty city never matches.
		if (!TextUtils.isEmpty(city) && mParser.getAttributeCount() == 3) {
			String name = mParser.getAttributeValue(0);
			String longitude = mParser.getAttributeValue(1);
			String latitude = mParser.getAttributeValue(2);
			if (city.equalsIgnoreCase(name)) {
				// Got it!!
				double lat = Double.parseDouble(latitude);
				double lon = Double.parseDouble(longitude);
				result = Utils.makeGeoPoint(lat, lon);
			}
		}
		
		return result;
	}
}
