package com.seltanex.util;

/** Thrown when a message's text cannot be laid out on the target sign. */
public class TextDoesNotFitOnDisplayException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TextDoesNotFitOnDisplayException(String message)
	{
		super(message);
	}
}
