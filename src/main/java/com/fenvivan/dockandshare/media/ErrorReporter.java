/*
 * Static error-reporting hooks for device errors, exceptions and error codes. reportError only
 * builds a ServerResponseException from the message, device and response and does nothing further
 * with it. The other three methods have empty bodies, so calling any of them changes no state and
 * no control flow.
 */
package com.fenvivan.dockandshare.media;

import android.app.Activity;

import com.fenvivan.dockandshare.Models.MediaSource.Item.MediaSourceItem;
import com.fenvivan.dockandshare.Models.ServerResponse;
import com.fenvivan.dockandshare.exception.ServerResponseException;
import com.fenvivan.dockandshare.playback.DeviceController;

public class ErrorReporter
{
	/**
	 * Report a device error
	 */
	public static void reportError(String msg, DeviceController device, ServerResponse resp, MediaSourceItem item)
	{
		Exception ex = new ServerResponseException(msg, device, resp);
	}

	public static void attachActivity(Activity activity)
	{
		//No-op.
	}

	public static void logException(Exception e)
	{
		//No-op.
	}
	
	public static void logError(int errorCode, Exception ex)
	{
		//No-op.
	}
}
