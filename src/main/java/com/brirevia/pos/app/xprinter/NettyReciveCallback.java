/*
 * Callback that NettyClient.onReciveMessage passes each received message to.
 */
package com.brirevia.pos.app.xprinter;

public interface NettyReciveCallback {
	
	public void onReciveMessage(String message);
	
}
