/*
 * Stand-in for the web runtime's base class of a plug-in feature. The runtime finds a feature's
 * public methods by name and calls them with (IWebview, JSONArray); the base adds nothing here.
 */
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
