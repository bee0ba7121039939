package com.solroro.cloud.push;

/**
 * Thrown when the push service cannot be started.
 */
public class PushServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PushServiceException(String message) {
		super(message);
	}
}
