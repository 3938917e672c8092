/*
 * Declares the string constant naming this app's RECEIVE_ADM_MESSAGE permission.
 */
package com.norrotra.binghamtondevils;

public final class Manifest {
	public static final class permission {
		public static final String RECEIVE_ADM_MESSAGE = "com.norrotra.binghamtondevils.permission.RECEIVE_ADM_MESSAGE";
	}
}
