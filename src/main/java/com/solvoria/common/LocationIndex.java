/*
 * Keeps, for each city name, a map from object id to Gps position that many threads can update at
 * once. put creates a city's map on first use and adds an id only if it is absent, remove drops an
 * id, and get returns the live map for a city.
 */
package com.solvoria.common;

import com.solvoria.interface2.tourism.Gps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class LocationIndex {
	
	private static Logger logger = Logger.getLogger(LocationIndex.class);
	private ConcurrentHashMap<String,IdSet> locationIndex = new ConcurrentHashMap<String,IdSet>();
	
	
	private class IdSet {
		public Map<Long,Gps> idLocationMap = Collections.synchronizedMap(new HashMap<Long,Gps>());
	}
	
	/**
	 * @return whether the object was newly added to the city or not
	 */
	public boolean put(String city,long objectId, Gps loc){
		logger.debug(getClass().getSimpleName() + "-->put city:" + city + " " + objectId);
		
		// A null city or an id of zero or below is rejected with GeoException and nothing is
		// stored.
		if( null == city || objectId <= 0 ){
			logger.error(Config.ERROR_STRING + "error input. " + city + "," + objectId);
			throw new GeoException("error city.");
		}
		IdSet idSet = locationIndex.get(city);
		
		if( null == idSet ){
			IdSet created = new IdSet();
			// putIfAbsent settles a race: if another thread created the city's entry first, its
			// IdSet is used and the one built here is dropped.
			idSet = locationIndex.putIfAbsent(city, created);
			if( null == idSet )
				idSet = created;
		}
		
		boolean result = false;
		// containsKey and put must run under one lock, or two callers could both find the id
		// missing and both return true; put does not overwrite an existing location.
		synchronized( idSet.idLocationMap ){
			if( !idSet.idLocationMap.containsKey(objectId) ){
				idSet.idLocationMap.put(objectId, loc);
				result = true;
			}
		}
		
		return result;
	}
	
	public void remove(String city,long objectId){
		logger.debug(getClass().getSimpleName() + "-->remove city:" + city + " " + objectId);
		
		if( null == city )
			return;
		
		IdSet idSet = locationIndex.get(city);
		
		if( null == idSet )
			return;
		
		// the city's entry is kept even when it becomes empty
	    idSet.idLocationMap.remove(objectId);
	}
	
	
	public Map<Long,Gps> get(String city){
		
		logger.debug(getClass().getSimpleName() + "-->get city:" + city);
		
		if(null == city)
			return null;
		// The caller gets the shared synchronized map itself, so iterating it needs a lock on that
		// map.
		IdSet idSet = locationIndex.get(city);
		if( null == idSet )
			return null;
		else
			return idSet.idLocationMap;
	}


}
