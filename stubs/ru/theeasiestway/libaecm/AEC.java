/*
 * Stand-in for the AECM echo canceller library, which no registry we reach serves. It holds only the
 * members that QAudioHandler calls and hands the work on to WebRTC's audio processing (webrtc-java).
 */
package ru.theeasiestway.libaecm;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import dev.onvoid.webrtc.media.audio.AudioProcessing;
import dev.onvoid.webrtc.media.audio.AudioProcessingConfig;
import dev.onvoid.webrtc.media.audio.AudioProcessingStreamConfig;

public class AEC {
	public enum SamplingFrequency {
		FS_8000Hz(8000);

		final int iHz;

		SamplingFrequency(int aHz) {
			iHz = aHz;
		}
	}

	// WebRTC's echo canceller has no aggressiveness setting: the mode is taken and has no effect.
	public enum AggressiveMode {
		MILD
	}

	private final AudioProcessing iProcessing = new AudioProcessing();
	private AudioProcessingStreamConfig iStreamConfig;
	private int iBlockSamples;

	public AEC() {
		AudioProcessingConfig config = new AudioProcessingConfig();
		config.echoCanceller.enabled = true;
		iProcessing.applyConfig(config);
	}

	public void setSampFreq(SamplingFrequency aFrequency) {
		iStreamConfig = new AudioProcessingStreamConfig(aFrequency.iHz, 1);
		iBlockSamples = aFrequency.iHz / 100;
	}

	public void setAecmMode(AggressiveMode aMode) {
	}

	public void farendBuffer(short[] aFarend, int aNumOfSamples) {
		process(aFarend, aNumOfSamples, 0, true);
	}

	// Returns the aNumOfSamples cancelled samples, or null where they are not a whole number of 10 ms blocks.
	public short[] echoCancellation(short[] aNearendNoisy, short[] aNearendClean, int aNumOfSamples, int aDelay) {
		if(aNumOfSamples <= 0 || aNumOfSamples % iBlockSamples != 0)
			return null;
		return process(aNearendNoisy, aNumOfSamples, aDelay, false);
	}

	private short[] process(short[] aSamples, int aNumOfSamples, int aDelay, boolean aFarend) {
		short[] out = new short[aNumOfSamples];
		ByteBuffer in = ByteBuffer.allocate(iBlockSamples * 2).order(ByteOrder.LITTLE_ENDIAN);
		byte[] processed = new byte[iBlockSamples * 2];
		for(int pos = 0; pos + iBlockSamples <= aNumOfSamples; pos += iBlockSamples) {
			in.clear();
			in.asShortBuffer().put(aSamples, pos, iBlockSamples);
			if(aFarend)
				iProcessing.processReverseStream(in.array(), iStreamConfig, iStreamConfig, processed);
			else {
				iProcessing.setStreamDelayMs(aDelay);
				iProcessing.processStream(in.array(), iStreamConfig, iStreamConfig, processed);
			}
			ByteBuffer.wrap(processed).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out, pos, iBlockSamples);
		}
		return out;
	}
}
