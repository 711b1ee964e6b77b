package com.garlavel.dialog;

/**
 * A callback with no arguments and no result, for plain notifications.
 */
public interface IFEmptyCallback {
	public void onCallback();
}
