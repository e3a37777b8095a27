/*
 * Stand-in for the web runtime's bridge back to the page. Where the runtime would run the page's
 * callback, this prints the callback id, the status and the answer on standard output, as
 * "callback <id> status <status>: <answer>".
 */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;

public class JSUtil {
	public static final int OK = 1;

	public static void execCallback(IWebview webview, String callbackId, JSONArray message, int status, boolean keepCallback) {
		System.out.println("callback " + callbackId + " status " + status + ": " + message);
	}
}
