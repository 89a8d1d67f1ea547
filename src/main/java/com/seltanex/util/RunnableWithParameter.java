package com.seltanex.util;

/**
 * A Runnable that is given its parameter, once that is available, before it is run.
 */
public interface RunnableWithParameter<T> extends Runnable {
	void setRuntimeParameter(T parameter);
}
