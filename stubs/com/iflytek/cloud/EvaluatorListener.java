/* Stand-in for the speech scoring service's callbacks (see SpeechEvaluator). */
package com.iflytek.cloud;

import android.os.Bundle;

public interface EvaluatorListener {
	void onVolumeChanged(int volume);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onResult(EvaluatorResult result, boolean isLast);

	void onError(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
