/*
 * Plays raw PCM bytes through a streaming AudioTrack on whatever thread runs it. It writes chunks
 * no larger than the track's minimum buffer size, then stops and releases the track. The end
 * message is sent only when every byte was written, so an interrupted playback ends silently.
 */
package com.pridero.p11;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

//播放评测录下的PCM（16kHz 16位 单声道），播完发 msg_PCM_plEnd
class MyThread implements Runnable {
	private static final int SampleRate = 16000;
	private byte[] PCMdata;
	private Handler handlerToMain;

	public MyThread(byte[] data, Handler handler) {
		PCMdata = data;
		handlerToMain = handler;
	}

	@Override
	public void run() {
		int bufSize = AudioTrack.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
		track.play();
		int offset = 0;
		// The interrupt flag is checked between chunks, so interrupting the thread stops playback
		// once the chunk under way is written.
		while (offset < PCMdata.length && !Thread.currentThread().isInterrupted()) {
			// The last chunk is the remainder. If bufSize were 1280, 3000 bytes would go as 1280,
			// 1280 and 440.
			int len = Math.min(bufSize, PCMdata.length - offset);
			track.write(PCMdata, offset, len);
			offset += len;
		}
		track.stop();
		track.release();
		// This also holds for an empty array (0 >= 0), which reports an end without playing
		// anything.
		if (offset >= PCMdata.length)
			canshu.HandleMSG(handlerToMain, canshu.msg_PCM_plEnd);
	}
}
