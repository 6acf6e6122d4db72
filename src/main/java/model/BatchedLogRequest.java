/*
 * One upload: the log requests sent together in one POST. Each entry is any value the JSON
 * encoder can write (maps, lists, strings, numbers, booleans).
 */
package model;

import java.util.List;

public final class BatchedLogRequest {
	public final List logRequests;

	public BatchedLogRequest(List logRequests) {
		this.logRequests = logRequests;
	}
}
