/*
 * Holds one loader request as a node in a singly linked FIFO queue.
 */
package com.lorvitor;

/**
 * Queued loader request.
 */
public final class LoadRequest {
	int type;
	int id;
	int arg;

	LoadListener listener;

	/** Next load request. */
	LoadRequest next;

	public LoadRequest(int type, int id, int arg, LoadListener listener) {
		this.type = type;
		this.id = id;
		this.arg = arg;
		this.listener = listener;
	}
}
