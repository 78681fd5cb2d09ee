/*
 * Follow-up step after requiring a timestamp: sets the accepted created-time range.
 */
package com.melsatro.bo.webconnect.core.webservice.server.module;

import com.melsatro.bo.webconnect.core.util.TimeLength;

public interface TimestampBuilder {
	
	void acceptCreatedTimeWithin(TimeLength timeLength);
}
