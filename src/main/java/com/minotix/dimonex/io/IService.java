package com.minotix.dimonex.io;

import java.util.Hashtable;

/**
 * Receives the outcome of one Services request on the UI thread.
 */
public interface IService {

	/** The service answered with an error message. */
	void errorService();

	/** The service answered without results. */
	void errorData();

	/** The request failed, for example with no server to reach. */
	void exception();

	/** The parsed result of the request. */
	void endService(Hashtable data);
}
