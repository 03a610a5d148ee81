/*
 * Holds the app's custom permission names as string constants, nested in a permission class.
 */
package com.cylavan.catforce;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.cylavan.catforce.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE = "com.cylavan.catforce.permission.RECEIVE_ADM_MESSAGE";
	}
}
