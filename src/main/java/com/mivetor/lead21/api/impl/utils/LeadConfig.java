/*
 * Holds a static debug switch that Logtag.debug reads on every call.
 */
package com.mivetor.lead21.api.impl.utils;

/**
 * SDK switches; Lead21.setDebug sets DEBUG.
 */
public class LeadConfig {
	public static boolean DEBUG = false;
}
