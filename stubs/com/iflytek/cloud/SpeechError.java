/* Stand-in for the speech scoring service's error (see SpeechEvaluator). */
package com.iflytek.cloud;

public class SpeechError extends Exception {
	public SpeechError(String message) {
		super(message);
	}
}
