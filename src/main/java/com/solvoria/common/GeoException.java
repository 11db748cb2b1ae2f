/*
 * Unchecked exception whose reason comes from getReason; getMessage stays null.
 */
package com.solvoria.common;

public class GeoException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	private String name;
	
	public GeoException(String name){
		this.name = name;
	}

	public String getReason() {
		return name;
	}

}
