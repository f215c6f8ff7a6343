/*
 * Keeps one public static, initially empty list of string-keyed maps, shared and mutable by all
 * callers.
 */
package com.velnelin.bargains_tw.misc;

import java.util.ArrayList;
import java.util.HashMap;

public class BargainPlaces {
	//Bargain Places information
	public static ArrayList<HashMap<String, String>> info = new ArrayList<HashMap<String, String>>();
}
