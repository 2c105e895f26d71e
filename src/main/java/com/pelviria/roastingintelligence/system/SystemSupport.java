package com.pelviria.roastingintelligence.system;

/**
 * Operating system services, found through java.util.ServiceLoader.
 */
public interface SystemSupport {
	/**
	 * Starts the application again in a new process once this one has ended.
	 */
	void restart() throws Exception;
}
