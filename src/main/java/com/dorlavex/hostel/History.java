package com.dorlavex.hostel;

import com.solvoria.common.ObjectType;

/**
 * One browsed object, as HistoryDbManager stores it: the object's persistent id and type, its
 * city and name, when it was viewed (epoch milliseconds) and its picture URL.
 */
public class History {

	private long id;
	private String city;
	private String name;
	private ObjectType type;
	private long time;
	private String pictureUrl;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ObjectType getType() {
		return type;
	}

	public void setType(ObjectType type) {
		this.type = type;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}
}
