/*
 * Lazily creates one Volley RequestQueue for the process and passes requests into it. getInstance
 * is synchronized, so two first callers still share one queue, and the context passed by later
 * callers is ignored.
 */
package com.mivetor.lead21.api.impl.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley request queue.
 */
public class LeadVolley {
	private static LeadVolley instance;
	private RequestQueue requestQueue;

	private LeadVolley(Context context) {
		// The queue uses the application context, so this long-lived queue holds on to no
		// Activity.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized LeadVolley getInstance(Context context) {
		if (instance == null) {
			instance = new LeadVolley(context);
		}
		return instance;
	}

	public <T> void addToRequestQueue(Request<T> request) {
		requestQueue.add(request);
	}
}
