package com.lorvitor;

/**
 * Loader callback.
 */
public interface LoadListener {
	/** 
	 * End of item load.
	 */
	void onLoad(int type, int id, Object result);
}
