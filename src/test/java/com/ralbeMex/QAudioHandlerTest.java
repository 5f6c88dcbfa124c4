/*
 * Runs the dialer's launcher activity under Robolectric with a scripted microphone and checks what
 * QAudioHandler's Record and Play threads send to the shadowed AudioTrack. Each captured frame
 * goes through the activity's OnRecordJNI into CallEngine, which hands the same bytes back through
 * GetPlayBufferJNI, so the played bytes follow the microphone. A track listener installed in setUp
 * logs every write and can hold the Play thread inside one write to see what Stop() does
 * meanwhile. All tests share the handler instance, so tearDown destroys the activity, waits for
 * the player to clear and resets the static field audioplayer_new.
 */
package com.ralbeMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QAudioHandlerTest {
	/**
	 * Guarded by their own lock: the listener writes from the Play thread while the test reads
	 * them.
	 */
	private final ByteArrayOutputStream iPlayed = new ByteArrayOutputStream();
	private final List<Integer> iWrites = new ArrayList<>();
	/**
	 * Only the Record thread increments this; volatile lets the test thread see the count.
	 */
	private volatile int iReads;
	/**
	 * One-shot: compareAndSet in the listener makes only the next write after arming wait.
	 */
	private final AtomicBoolean iHoldWrite = new AtomicBoolean();
	private volatile boolean iHeld, iReleasedWhileWriting;
	private ActivityController<mTelDialerPlusActivity> iController;
	private QAudioHandler iHandler;
	private AudioManager iAudioManager;

	@Before
	public void setUp() {
		// Runs on the Play thread once for every buffer written to any shadowed track.
		ShadowAudioTrack.addAudioDataListener((aTrack, aData, aFormat) -> {
			synchronized(iPlayed) {
				iPlayed.write(aData, 0, aData.length);
				iWrites.add(aData.length);
			}
			if(iHoldWrite.compareAndSet(true, false)) {
				// Keeps the Play thread in this write after Stop() and notes whether the run releases meanwhile
				AudioRecord record = iHandler.audioRecord;
				iHeld = true;
				try {
					// Waits for the run flag to drop, then gives the recorder up to 50 × 10 ms =
					// 0.5 s to reach STOPPED.
					waitFor(() -> !iHandler.iRunning);
					for(int ii = 0; ii < 50 && record.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED; ii++)
						Thread.sleep(10);
				} catch(InterruptedException e) {
				}
				// True only if capture stopped while this write was still in progress.
				iReleasedWhileWriting = record.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED;
			}
		});
		iAudioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	@After
	public void tearDown() throws InterruptedException {
		// Tests that already destroyed the activity skip this.
		if(iController != null && !iController.get().isDestroyed())
			iController.pause().stop().destroy();
		if(iHandler != null)
			waitFor(() -> iHandler.iAudioPlayer == null);
		ReflectionHelpers.setStaticField(QAudioHandler.class, "audioplayer_new", null);
	}

	// Launches the manifest's launcher activity and waits until recorder and player run
	private void launch(ShadowAudioRecord.AudioRecordSource aMicrophone) throws InterruptedException {
		ShadowAudioRecord.setSource(aMicrophone);
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails fast if the manifest's launcher is some other activity.
		assertEquals(mTelDialerPlusActivity.class.getName(), launcher.getComponent().getClassName());
		iController = Robolectric.buildActivity(mTelDialerPlusActivity.class, launcher).setup();
		// Null arguments are enough because onCreate has already created the instance this
		// returns.
		iHandler = QAudioHandler.getInstance(null, null);
		waitFor(() -> iHandler.iAudioPlayer != null && iHandler.audioRecord != null
				&& iHandler.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING
				&& iHandler.iAudioPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
	}

	// A 440 Hz tone; aBefore reads of 0 samples come first, then a read of aShort samples
	private ShadowAudioRecord.AudioRecordSource tone(int aBefore, short[] aShort) {
		return new ShadowAudioRecord.AudioRecordSource() {
			private int iSample;

			@Override
			public int readInShortArray(short[] aData, int aOffset, int aSize, boolean aBlocking) {
				// Counts every read; the first aBefore reads return no samples.
				if(iReads++ < aBefore)
					return 0;
				// The read numbered aBefore + 1 returns aShort as it is.
				if(iReads == aBefore + 1 && aShort != null) {
					System.arraycopy(aShort, 0, aData, aOffset, aShort.length);
					return aShort.length;
				}
				for(int ii = 0; ii < aSize; ii++)
					aData[aOffset + ii] = (short) (8000 * Math.sin(2 * Math.PI * 440 * iSample++ / 8000));
				return aSize;
			}
		};
	}

	private byte[] played() {
		synchronized(iPlayed) {
			return iPlayed.toByteArray();
		}
	}

	/**
	 * Polls every 10 ms and fails with "timed out" after 10 s.
	 */
	private static void waitFor(BooleanSupplier aCondition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while(!aCondition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void launchCarriesTheMicrophoneToThePlayerAndStopReleasesAll() throws InterruptedException {
		launch(tone(0, null));
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, iAudioManager.getMode());
		// The recorder's buffer size is read by reflection to check it is at least the platform
		// minimum.
		int recordBuffer = ReflectionHelpers.getField(iHandler.audioRecord, "mNativeBufferSizeInBytes");
		assertTrue(recordBuffer >= AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
		// 16000 bytes are 8000 16-bit samples, one second at 8 kHz.
		waitFor(() -> played().length >= 16000);
		// The canceller soon hears the looped tone as echo and damps it at times: judge the loud frames
		short[] samples = iHandler.convertByteArrayToShortArray(played());
		int loud = 0, crossings = 0;
		// Frames of 160 samples (20 ms) count only when they peak above 4000, half the tone's
		// amplitude.
		for(int frame = 0; frame + 160 <= samples.length; frame += 160) {
			int peak = 0, frameCrossings = 0;
			for(int ii = frame; ii < frame + 160; ii++) {
				peak = Math.max(peak, Math.abs(samples[ii]));
				if(ii > frame && (samples[ii - 1] < 0) != (samples[ii] < 0))
					frameCrossings++;
			}
			if(peak > 4000) {
				loud++;
				crossings += frameCrossings;
			}
		}
		// 440 Hz crosses zero 880 times a second: 0.11 a sample at 8000 Hz
		double rate = crossings / (loud * 160.0);
		assertTrue("loud frames " + loud, loud >= 5);
		assertTrue("zero-crossing rate " + rate, rate > 0.09 && rate < 0.13);

		AudioRecord record = iHandler.audioRecord;
		AudioTrack track = iHandler.iAudioPlayer;
		iHoldWrite.set(true);
		// Destroying only after the Play thread is held lets the write see the stop sequence from
		// inside.
		waitFor(() -> iHeld);
		iController.pause().stop().destroy();
		waitFor(() -> iAudioManager.getMode() == AudioManager.MODE_NORMAL);
		// The recorder must still be recording when the held write checks, so capture stops only
		// after the Play thread leaves its write.
		assertFalse("released while the Play thread wrote", iReleasedWhileWriting);
		// Both devices end up UNINITIALIZED, which means they were released.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
	}

	@Test
	public void playbackWritesWholeFramesAndTheTail() throws InterruptedException {
		// Every read returns no samples, so anything played must come from the bytes injected
		// below.
		launch(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] aData, int aOffset, int aSize, boolean aBlocking) {
				return 0;
			}
		});
		byte[] farEnd = new byte[500];
		for(int ii = 0; ii < farEnd.length; ii++)
			farEnd[ii] = (byte) (ii * 7);
		// Sends the bytes straight to CallEngine, bypassing the recorder, so they come back as
		// far-end audio.
		iController.get().OnRecordJNI(farEnd, farEnd.length);
		waitFor(() -> played().length >= farEnd.length);
		assertArrayEquals(farEnd, played());
		// 500 bytes = 3 × 160 + 20: whole 160-byte writes first, then the 20-byte remainder.
		assertEquals(Arrays.asList(160, 160, 160, 20), iWrites);
	}

	@Test
	public void zeroLengthReadFallsBackToTheRawSamplesAndCaptureGoesOn() throws InterruptedException {
		// Values run from -6000 up to 5700 in steps of 300.
		short[] raw = new short[40];
		for(int ii = 0; ii < raw.length; ii++)
			raw[ii] = (short) (ii * 300 - 6000);
		byte[] rawBytes = new byte[raw.length * 2];
		// The expected playback is the same samples as little-endian 16-bit bytes.
		ByteBuffer.wrap(rawBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(raw);
		// The first read returns no samples and the second returns these 40 (5 ms). Playback must
		// begin with them unchanged.
		launch(tone(1, raw));
		// The 320 further bytes (160 tone samples) show capture went on after the short read.
		waitFor(() -> played().length >= rawBytes.length + 320);
		assertArrayEquals(rawBytes, Arrays.copyOf(played(), rawBytes.length));
	}

	@Test
	public void pauseStopsBothAndResumeStartsThemOnce() throws InterruptedException {
		launch(tone(0, null));
		iHandler.EnableAudio(false);
		waitFor(() -> iHandler.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED
				&& iHandler.iAudioPlayer.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
		int reads = iReads;
		// No reads may happen during 200 ms while paused.
		Thread.sleep(200);
		assertEquals(reads, iReads);

		// A pause asked for before the threads take up the play request still holds
		int none = ReflectionHelpers.getField(iHandler, "REQUEST_NONE");
		iHandler.EnableAudio(true);
		// Disabling right after enabling, before the threads act, must leave both devices stopped
		// and no request pending.
		iHandler.EnableAudio(false);
		waitFor(() -> iHandler.iRecordRequest == none && iHandler.iPlayerRequest == none);
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, iHandler.audioRecord.getRecordingState());
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, iHandler.iAudioPlayer.getPlayState());

		iHandler.EnableAudio(true);
		waitFor(() -> iReads > reads && iHandler.iAudioPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
		// A second enable while already running must not queue another start.
		iHandler.EnableAudio(true);
		assertEquals(none, iHandler.iRecordRequest);
		assertEquals(none, iHandler.iPlayerRequest);
	}

	@Test
	public void routingFollowsTheAudioManager() throws InterruptedException {
		launch(tone(0, null));
		// Each setting is switched on and then off, so both directions reach the AudioManager and
		// the getters.
		for(boolean on : new boolean[] {true, false}) {
			iHandler.SetLoudSpeaker(on);
			iHandler.SetBluetoothSpeaker(on);
			iHandler.setMicMute(on);
			assertEquals(on, iAudioManager.isSpeakerphoneOn());
			assertEquals(on, iAudioManager.isBluetoothScoOn());
			assertEquals(on, iAudioManager.isMicrophoneMute());
			assertEquals(on, iHandler.IsLoudSpeaker());
			assertEquals(on, iHandler.IsBluetoothSpeaker());
			assertEquals(on, iHandler.isMicMuted());
		}
	}

	@Test
	public void deviceEchoCancellerIsEnabled() throws InterruptedException {
		// Registers an echo-canceller effect with the shadow so AcousticEchoCanceler.isAvailable()
		// is true.
		ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
				"bb392ec0-8d4d-11e0-a896-0002a5d5c51b", AudioEffect.EFFECT_INSERT, "AEC", "test"));
		assertTrue(AcousticEchoCanceler.isAvailable());
		launch(tone(0, null));
		// The handler's private canceller is read by reflection to check that it was enabled.
		AcousticEchoCanceler aec = ReflectionHelpers.getField(iHandler, "aec");
		assertTrue(aec.getEnabled());
	}
}
