package com.iflytek.cloud.storage;

import com.iflytek.cloud.storage.parameters.ResponseParameters;

/**
 * Result of an upload or merge job; jobId is the id the starting call returned.
 */
public interface HttpResponseListener {

	/**
	 * jobId lets one listener tell several jobs apart.
	 */
	void onSuccess(long jobId, ResponseParameters params);

	/** errCode: 1001 empty answer, 1002 answer without Fid/FileName/Size, else the HTTP status (-1 no answer) */
	void onFailed(long jobId, int errCode);
}
