/*
 * Stand-in for the map SDK (com.baidu.mapapi), which cannot be had here: no real map, no key check.
 */
package com.baidu.mapapi;

/** Only named as a callback parameter type; this stand-in never produces one. */
public class MKDrivingRouteResult {
}
