/*
 * Holds a longitude and latitude pair that is embedded in entities and encoded as two doubles,
 * longitude first. It computes great-circle distances in kilometers on a sphere of radius 6378.137
 * and builds a search rectangle around a point. Text uses the form "longitude,latitude", while the
 * two-argument constructor takes latitude first.
 */
package com.solvoria.interface2.tourism;

import com.solvoria.common.GeoException;
import com.solvoria.common.GeoNonPersistentObject;

import java.math.BigDecimal;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import javax.persistence.Embeddable;

import org.apache.mina.core.buffer.IoBuffer;

@Embeddable
public class Gps extends GeoNonPersistentObject {

    private static double EARTH_RADIUS = 6378.137;

    private Double longitude;
    private Double latitude;

    @Override
    public void encode2(IoBuffer out, CharsetEncoder encoder) {
        super.encode2(out, encoder);
        out.putDouble(longitude);
        out.putDouble(latitude);
    }

    @Override
    public void decode(IoBuffer in, CharsetDecoder decoder) {
        super.decode(in, decoder);
        longitude = in.getDouble();
        latitude = in.getDouble();
    }

    public Gps() {
    }

    public Gps(double lat, double lon)    // lat = latitude, lon = longitude
    {
        longitude = lon;
        latitude = lat;
    }

    /**
     * Both coordinates must be strictly above 0; with null fields, as after the no-arg
     * constructor, unboxing throws NullPointerException.
     */
    public boolean valid() {
        boolean bRet = (longitude > 0 && latitude > 0);
        return bRet;
    }

    @Override
    public String toString() {
        String string = longitude + "," + latitude;
        return string;
    }

    /**
     * Parses "longitude,latitude", so "116.4,39.9" gives longitude 116.4 and latitude 39.9. Null
     * input, a count of parts other than two, or an unparsable number all return null.
     */
    public static Gps fromString(String location) {
        Gps gps = null;

        if (null != location) {
            String[] splits = location.split(",");
            if ((null != splits) && (splits.length == 2)) {
                try {
                    gps = new Gps(
                            Double.parseDouble(splits[1]),   // lat
                            Double.parseDouble(splits[0]));   // lon
                } catch (Exception e) {
                    gps = null;
                }
            }
        }

        return gps;
    }

    /*
        // tourism等场景求两点之间的距离
     */
    private static double rad(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * Uses the arcsine form of the same spherical formula as calc but rounds to four decimals, so
     * its results can differ from distanceBetween in the last digits.
     */
    public double distanceBetween2(Gps point) {
        double radLat1 = rad(latitude);
        double radLat2 = rad(point.latitude);
        double a = radLat1 - radLat2;
        double b = rad(longitude) - rad(point.longitude);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;

        // 保留4位小数
        return Math.round(s * 10000) / 10000.0;
    }

    /**
     * Returns kilometers rounded to two decimals by calc, or -1.0 when the other point is null.
     */
    public double distanceBetween(Gps point) {
        double distance;
        if (point == null) distance = -1.0;
        else {
            distance = calc(
                    rad(latitude),
                    rad(longitude),
                    rad(point.latitude),
                    rad(point.longitude));
        }
        return distance;
    }

    /**
     * Distance along the meridian for a latitude change of delta degrees; at latitude 0, one
     * degree gives 111.32 km.
     */
    public double distancePerLatDegree(double delta)  // delta: 需要计算的维度跨度
    {
        double ret = calc(
                rad(latitude),
                rad(longitude),
                rad(latitude + delta),
                rad(longitude));
        return ret;
    }

    /**
     * Distance along the parallel for a longitude change of delta degrees, which shrinks with the
     * cosine of the latitude toward the poles.
     */
    public double distancePerLonDegree(double delta)  // delta: 需要计算的经度跨度
    {
        double ret = calc(
                rad(latitude),
                rad(longitude),
                rad(latitude),
                rad(longitude + delta));
        return ret;
    }

    /**
     * Returns null for a radius of exactly 0. For 10 km at latitude 0, one degree spans 111.32 km
     * both ways, so the box reaches about 0.0898 degrees on each side of the center.
     */
    public Rectangle range(double kms) throws GeoException {
        Rectangle rectangle = null;
        do {
            if (kms == 0.0) {
                break;
            }

            //计算每1维度的跨越距离
            double kmPerLat = distancePerLatDegree(1.0);
            //计算每1经度的跨越距离
            double kmPerLon = distancePerLonDegree(1.0);
            //计算查询的维度跨度
            double lat = kms / kmPerLat;
            //计算查询的经度跨度
            double lon = kms / kmPerLon;
            Gps rightBottomCorner = new Gps(
                    latitude - lat,
                    longitude + lon);
            Gps leftUpperCorner = new Gps(
                    latitude + lat,
                    longitude - lon);
            //利用中心点坐标及维度经度偏移量构造范围
            rectangle = new Rectangle(leftUpperCorner, rightBottomCorner);
        } while (false);
        return rectangle;
    }

    /**
     * Haversine: a is the squared half-chord, c is the central angle in radians and d is the arc
     * length in kilometers. BigDecimal then rounds half up to two decimals, so 1.23456 becomes
     * 1.23.
     */
    private double calc(
            double radLat1,
            double radLon1,
            double radLat2,
            double radLon2) {
        double dLat = radLat2 - radLat1;
        double dLon = radLon2 - radLon1;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = EARTH_RADIUS * c;
        return new BigDecimal(d)
                .setScale(2, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
