package com.seltanex.formats;

/** Thrown by replaceText when a sensor value the text refers to is not valid (the TextReplacer returned null). */
public class SensorValueInvalidException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SensorValueInvalidException()
    {
        super("sensor value invalid");
    }
}
