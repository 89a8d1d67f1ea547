package com.seltanex.render;

/**
 * The local source daemon of a sign unit, as handed out by OperatingEnvironment.getLocalSourceProvider
 * to render dynamic data on the unit itself.
 */
public interface LocalSourceProvider
{
}
