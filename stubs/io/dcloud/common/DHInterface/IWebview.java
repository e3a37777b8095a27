/*
 * Stand-in for the web runtime's page handle, as the printer plug-in uses it: the runtime that
 * loads the plug-in hands one in with each call. Not the runtime itself.
 */
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface IWebview {
	Activity getActivity();
}
