/*
 * Two gender values; declaration order fixes each ordinal.
 */
package com.solvoria.common;

public enum Gender {
	Female,
	Male
}
