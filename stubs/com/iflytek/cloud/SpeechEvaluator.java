/*
 * Stand-in for the speech scoring service (an online pronunciation scorer, not rebuilt here).
 * It records silence: on stop it writes the time since start as 16 kHz 16-bit mono PCM to
 * ise_audio_path, then answers onResult(result, true) on the main thread with a <sentence> and
 * one <word> for each word of the text it was given. It cannot measure pronunciation, so every
 * score is the fixed value SCORE.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechEvaluator {
	/** The score given to the sentence and to every word, on the 0 to 5 scale. */
	public static final String SCORE = "4.0";
	private static final int BYTES_PER_SECOND = 16000 * 2;

	private final Map<String, String> params = new HashMap<String, String>();
	private String text;
	private EvaluatorListener listener;
	private long startTime;

	public static SpeechEvaluator createEvaluator(Context context, Object initListener) {
		return new SpeechEvaluator();
	}

	public boolean setParameter(String key, String value) {
		params.put(key, value);
		return true;
	}

	public void startEvaluating(String evaluatingText, String evaluatingParams, EvaluatorListener evaluatorListener) {
		text = evaluatingText;
		listener = evaluatorListener;
		startTime = SystemClock.uptimeMillis();
		listener.onBeginOfSpeech();
	}

	public void stopEvaluating() {
		if (listener == null)
			return;
		final EvaluatorListener answerTo = listener;
		listener = null;
		String audioPath = params.get("ise_audio_path");
		if (audioPath != null) {
			long millis = SystemClock.uptimeMillis() - startTime;
			try {
				FileOutputStream out = new FileOutputStream(audioPath);
				out.write(new byte[(int) (millis * BYTES_PER_SECOND / 1000) & ~1]);
				out.close();
			} catch (IOException e) {
				answerTo.onError(new SpeechError(e.getMessage()));
				return;
			}
		}
		answerTo.onEndOfSpeech();
		final EvaluatorResult result = new EvaluatorResult(resultXml(text));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				answerTo.onResult(result, true);
			}
		});
	}

	private static String resultXml(String sentence) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><xml_result>");
		xml.append("<sentence content=\"").append(escape(sentence)).append("\" total_score=\"").append(SCORE).append("\">");
		Matcher m = Pattern.compile("[A-Za-z'\u2019]+").matcher(sentence);
		for (int i = 0; m.find(); i++) {
			String word = m.group().replace('\u2019', '\'').toLowerCase(Locale.ROOT);
			xml.append("<word content=\"").append(escape(word)).append("\" global_index=\"").append(i)
					.append("\" total_score=\"").append(SCORE).append("\"/>");
		}
		return xml.append("</sentence></xml_result>").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
