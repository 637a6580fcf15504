/*
 * Stand-in for the plug-in kit, which can't be had here: an error whose message is meant for
 * the user.
 */
package com.nortetix.fmkit;

public class FeedbackException extends Exception
{
	public FeedbackException(String message)
	{
		super(message);
	}

	public FeedbackException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
