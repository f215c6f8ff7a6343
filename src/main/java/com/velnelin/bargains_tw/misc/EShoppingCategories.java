/*
 * One public static list of string-to-string maps, empty until a caller fills it.
 */
package com.velnelin.bargains_tw.misc;

import java.util.ArrayList;
import java.util.HashMap;

public class EShoppingCategories {
	//E-Shopping Categories information
	public static ArrayList<HashMap<String, String>> info = new ArrayList<HashMap<String, String>>();
}
