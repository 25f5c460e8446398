/*
 * Callback pair: onSuceess hands over a token string, onFailure an integer error code.
 */
package com.iflytek.cloud.storage.listener;

public interface TokenListener {

	void onSuceess(String token);

	void onFailure(int errCode);
}
