/* Stand-in for the speech scoring service's answer (see SpeechEvaluator): the result XML. */
package com.iflytek.cloud;

public class EvaluatorResult {
	private final String resultString;

	public EvaluatorResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
