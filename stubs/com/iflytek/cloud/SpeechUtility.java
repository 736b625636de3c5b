/*
 * Stand-in for the speech scoring service's set-up call (the scoring service itself is not
 * rebuilt here; see SpeechEvaluator).
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}
