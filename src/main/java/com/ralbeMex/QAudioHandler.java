/*
 * Runs a full-duplex voice audio path at 8 kHz, mono, 16-bit PCM. Microphone frames are read,
 * passed through a software echo canceller and handed to the activity. Playback data fetched from
 * the activity is fed to the same canceller as far-end reference and then written to an
 * AudioTrack. The constructor starts a thread whose run() picks a playback stream and a recording
 * source, configures the AudioManager, starts a record thread and a play thread, and waits for
 * both to end before releasing the devices. EnableAudio posts pause or play requests that each
 * worker thread takes up on its next pass, and Stop ends both loops.
 */
package com.ralbeMex;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import ru.theeasiestway.libaecm.AEC;
import ru.theeasiestway.libaecm.AEC.AggressiveMode;
import ru.theeasiestway.libaecm.AEC.SamplingFrequency;

/**
 * Implements Runnable so the thread started in the constructor runs run(), which owns device
 * setup, both worker threads and teardown.
 */
public class QAudioHandler implements Runnable {
	public int iRecordedLength;
	/**
	 * Request codes for iRecordRequest and iPlayerRequest; REQUEST_NONE means the thread has
	 * nothing pending.
	 */
	private final int REQUEST_PAUSE = 1;
	private final int REQUEST_PLAY = 2;
	private final int REQUEST_NONE = 3;
	private static final int BUFFER_SIZE = 400;
	private static QAudioHandler audioplayer_new;

	AudioRecord audioRecord;	
	AudioTrack iAudioPlayer;

	private String iRecordSourceStr = "";
	private String iPlayTargetStr = "";

	private Context iContext;
	mTelDialerPlusActivity iActivity;
	
	private NoiseSuppressor ns;
	private AcousticEchoCanceler aec;
	private AEC aecm;
	/**
	 * During setup these hold the device buffer sizes; afterwards both are 160, counted in samples
	 * per read for recording and in bytes per write frame for playback.
	 */
	int record_buf_unit;
	int play_buf_unit;
	short[] record_temp;
	private byte[] silence_play;
	private byte[] echo_temp;
	/**
	 * iPaused is written by both worker threads when they handle a request, and read by both to
	 * decide whether to move audio.
	 */
	volatile boolean iRunning,iPaused;
	volatile int iRecordRequest;
	volatile int iPlayerRequest;
	volatile boolean recordThreadRunning;
	volatile boolean playerThreadRunning;
	/**
	 * Filled by GetPlayBufferJNI, which returns how many of its 8000 bytes are valid.
	 */
	byte[] iPlayBuf = new byte[8000*1];

	private int audioSessionId=-1,record_source=-1;
	
	/**
	 * One canceller shared by both threads: the play thread feeds it far-end frames and the record
	 * thread cleans near-end frames with it.
	 */
	static AEC echoCanceler;

	private static boolean isUpperVersion;
	static AudioManager audioManager;

	/**
	 * Creates the instance on the first call only; later calls return it and ignore their
	 * arguments.
	 */
	public static QAudioHandler getInstance(mTelDialerPlusActivity aact,Context aCont){
		if(audioplayer_new==null){
			audioplayer_new=new QAudioHandler(aact, aCont);
		}
		return audioplayer_new;
	}
	
	public  static int iRecordCount=0;

	/**
	 * The audio thread starts at once, but iPaused starts true, so no audio moves until
	 * EnableAudio(true) is called.
	 */
	public QAudioHandler(mTelDialerPlusActivity act,Context aContext) {
		iContext =aContext;
		iActivity = act;	
		iRunning=true;
		iPaused=true;
		iRecordRequest = REQUEST_NONE;
		iPlayerRequest = REQUEST_NONE;
		iRecordedLength = 0;
		Thread loop = new Thread(this);
		loop.start(); 
	}

	/**
	 * Reads little-endian byte pairs, so 160 bytes give 80 samples; an odd trailing byte is
	 * dropped by the integer division.
	 */
	final short[] convertByteArrayToShortArray(byte[] bytes) {
	    short[] s = new short[bytes.length / 2];
	    ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	    bb.asShortBuffer().get(s);
	    return s;    
	}
	/**
	 * Inverse of the method above: each sample becomes two little-endian bytes.
	 */
	private byte[] convertShortArrayToByteArray(short[]  shorts){
		byte[] bytes = new byte[shorts.length * 2];
		ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		bb.asShortBuffer().put(shorts);
		
		return bytes;
	}
	/**
	 * Both requests are always set together; each worker thread resets its own to REQUEST_NONE
	 * once it has started or stopped its device.
	 */
	public void EnableAudio(boolean bEnable) {
		// Nothing is queued when no request is pending and the requested state matches the current
		// one; iPaused is shared by both threads and set by whichever handles its request.
		if(iRecordRequest == REQUEST_NONE && iPlayerRequest == REQUEST_NONE && bEnable == !iPaused)
			return;
		if(!bEnable) {
			iRecordRequest = REQUEST_PAUSE;
			iPlayerRequest = REQUEST_PAUSE;					
		}
		else {
			iRecordRequest = REQUEST_PLAY;
			iPlayerRequest = REQUEST_PLAY;					
		}
	}

	/**
	 * Returns false until run() has fetched the AudioManager, and also when the query throws.
	 */
	public boolean IsBluetoothSpeaker() {
		boolean bRet = false;
		if(audioManager == null)
			return bRet;
		try {
			bRet = audioManager.isBluetoothScoOn();
		}
		catch (Exception e) {
		}		
		return bRet;
	}
	public boolean IsLoudSpeaker() {
		boolean bRet = false;
		if(audioManager == null)
			return bRet;
		try {
			bRet = audioManager.isSpeakerphoneOn();
		}
		catch (Exception e) {
			Log.e("mmmm","loud speaker check error: "+e);
		}		
		return bRet;
	}
	/**
	 * Does nothing until run() has fetched the AudioManager; exceptions are swallowed.
	 */
	public void SetBluetoothSpeaker(boolean bOn) {
		if(audioManager == null)
			return;		
		try {
			audioManager.setBluetoothScoOn(bOn);
		}
		catch (Exception e) {
		}				
	}
	public void SetLoudSpeaker(boolean bOn) {
		if(audioManager == null)
			return;		
		try {			
			audioManager.setSpeakerphoneOn(bOn);
		}
		catch (Exception e) {
		}				
	}	
	/**
	 * The body is empty; processing starts in the constructor.
	 */
	public void start() {	
	}
	/**
	 * Each worker loop sees this on its next check, which can take up to one second while paused;
	 * run() then releases the devices.
	 */
	public void Stop() {
		iRunning = false;
	}
	// Tries the audio sources in order until a recorder initializes (or the last one is reached)
	void initRecorder() {	
		int[] rsrc_array = {
			MediaRecorder.AudioSource.VOICE_RECOGNITION,
			MediaRecorder.AudioSource.MIC,
			MediaRecorder.AudioSource.VOICE_COMMUNICATION,
			MediaRecorder.AudioSource.VOICE_UPLINK,
			MediaRecorder.AudioSource.DEFAULT,
		};
		String[] sourceStr_array = {
				"MediaRecorder.AudioSource.VOICE_RECOGNITION",
				"MediaRecorder.AudioSource.MIC",
				"MediaRecorder.AudioSource.VOICE_COMMUNICATION",
				"MediaRecorder.AudioSource.VOICE_UPLINK",
				"MediaRecorder.AudioSource.DEFAULT",
		};
		for(int ii=0; ii<rsrc_array.length; ii++) {
			record_source = rsrc_array[ii];
			try {				
				// A negative error result is also below 4096, so it falls into the first branch
				// and is replaced.
				record_buf_unit = AudioRecord.getMinBufferSize(8000,rsrc_array[ii],AudioFormat.ENCODING_PCM_16BIT);
				Log.e("Recorder","record_buf_unit1: "+record_buf_unit);
				// Any minimum below 4096 becomes 6144, e.g. 1280 becomes 6144, while 4096 and
				// larger values are kept.
				if(record_buf_unit == 640 || record_buf_unit < 4096) {
					record_buf_unit = 6144;
				}
				else
				if(record_buf_unit == 4096){					
					record_buf_unit = record_buf_unit*1;
					
				}
				Log.e("Recorder","record_buf_unit2: "+record_buf_unit);
				// A recorder left by a source tried before is released first
				if(audioRecord != null)
					audioRecord.release();
				audioRecord = new AudioRecord(record_source, 8000,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT, record_buf_unit);
				// The recorder gets the size chosen above; from here on record_buf_unit is the
				// 160-sample read unit.
				record_buf_unit = 160;
				Log.e("mmmm","iAudioRecorder: "+audioRecord);
				Log.e("mmmm","iAudioRecorder state: "+ audioRecord.getState());
				if((audioRecord.getState() == AudioRecord.STATE_INITIALIZED) || ii == rsrc_array.length-1) {
					iRecordSourceStr = sourceStr_array[ii];
					Log.e("Recorder","Audio Source ID: "+ audioRecord.getAudioSource());
					// Skipped on the model named here; the effect is attached to the recorder's session.
					if (AcousticEchoCanceler.isAvailable() && Build.MODEL.compareTo("Nexus 7")!=0) {
						audioSessionId = audioRecord.getAudioSessionId();
						aec = AcousticEchoCanceler.create(audioSessionId);
						boolean enabled = aec.getEnabled();
						Log.d("Recorder", "AcousticEchoCanceler is available"
								+ (enabled ? " and is" : " but is not") + " enabled by default; enabling.");
						if (!enabled) {
							aec.setEnabled(true);
						}

						Log.d("Recorder", "AcousticEchoCanceler"
								+ (aec.hasControl() ? " has" : " doesn't have") + " control");
						// The recorder is kept with the platform echo canceller enabled; the
						// return below keeps it without one.
						return;
					}
					Log.w("Recorder", "AcousticEchoCanceler is not available");
					return;
				}
			}
			catch (Exception e) {
				Log.e("mmmm","qqqq Record initialize: "+e.getMessage());
			}
		}	
	}

	/**
	 * Does nothing until run() has fetched the AudioManager.
	 */
	void setMicMute(boolean bMute) {
		if(audioManager != null)
			audioManager.setMicrophoneMute(bMute);
	}

	boolean isMicMuted() {
		if(audioManager != null)
			return audioManager.isMicrophoneMute();
		return false;
	}
	public void run() {
		// Raised priority for this setup thread; the worker threads it starts below do not set a
		// priority themselves.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

		audioManager = (AudioManager)iContext.getSystemService(Context.AUDIO_SERVICE);

		// Stream types tried in order; the first track not in STATE_UNINITIALIZED is kept.
		int[] ptypes = {
				AudioManager.STREAM_VOICE_CALL,
				MediaRecorder.AudioSource.VOICE_DOWNLINK,
				AudioManager.STREAM_MUSIC,
				AudioManager.STREAM_SYSTEM
			};
		
		String[] desciption = {
				"AudioManager.STREAM_VOICE_CALL",
				"MediaRecorder.AudioSource.VOICE_DOWNLINK",
				"AudioManager.STREAM_MUSIC",
				"AudioManager.STREAM_SYSTEM"
			};
		int playType = -1;
		for(int ii=0; ii<ptypes.length; ii++) {
			playType = ptypes[ii];		
			try {				
				play_buf_unit = AudioTrack.getMinBufferSize(8000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
				Log.e("mmmm","MMMM play_buf_unit_before:"+play_buf_unit);
				// The track buffer is at least 3200 bytes, e.g. a minimum of 1024 becomes 3200.
				if(play_buf_unit < 3200) {
					play_buf_unit = 3200;
				}
				Log.e("mmmm","MMMM play_buf_unit"+play_buf_unit);
				iAudioPlayer = new AudioTrack(ptypes[ii], 8000,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT, play_buf_unit,AudioTrack.MODE_STREAM);
				
				// From here on each playback frame is 160 bytes, i.e. 80 samples.
				play_buf_unit = 160;
				if(iAudioPlayer.getState() != AudioTrack.STATE_UNINITIALIZED) {
					iPlayTargetStr = desciption[ii];
					Log.e("mmmm","iAudioPlayer: "+iAudioPlayer);
					break;
				}
			}
			catch (Exception e) {
				Log.e("mmmm","iAudioPlayer initialize error: "+e);
			}
		}
		
		initRecorder();
		

		Log.e("Recorder","qtel Recorder Target: "+iRecordSourceStr);
		// Both units are 160 at this point, so silence_play and echo_temp are 160 bytes and
		// record_temp holds 160 samples.
		silence_play = new byte[play_buf_unit];
		record_temp = new short[record_buf_unit];
		echo_temp = new byte[play_buf_unit];
		for(int ii=0; ii<play_buf_unit; ii++) {
			silence_play[ii] = 0;
		}		
		for(int ii=0; ii<record_buf_unit; ii++) {
			record_temp[ii] = 0;
		}		
		for(int ii=0; ii<play_buf_unit; ii++) {
			echo_temp[ii] = 0;
		}	

		isUpperVersion = true;
		// Communication mode with the speakerphone off is set before either worker thread starts.
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		audioManager.setSpeakerphoneOn(false);
		isUpperVersion = false;
		if(isUpperVersion) {
			audioManager.setStreamVolume(record_source,audioManager.getStreamMaxVolume(record_source),0);
			audioManager.setStreamVolume(playType,(int)(audioManager.getStreamMaxVolume(playType)*0.75),0);
		} else {
			audioManager.setStreamVolume(record_source,audioManager.getStreamMaxVolume(record_source),0);
		}
		
		Log.e("mmmm","mmmmm:"+Build.VERSION.SDK_INT+":"+isUpperVersion+":"+audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

		iAudioPlayer.setPlaybackRate(8000);
		iPaused = true;

		echoCanceler = new AEC();
		echoCanceler.setSampFreq(SamplingFrequency.FS_8000Hz);
		echoCanceler.setAecmMode(AggressiveMode.MILD);

		// Both flags are set before their threads start, so the wait loop at the end cannot exit
		// before the threads have run.
		recordThreadRunning = true;
		new Thread("Record"){
			public void run(){
				while(iRunning) {
					long tcurrTick = System.currentTimeMillis();
					// A pending request is handled before any read, so stop() or startRecording()
					// always comes before the next read attempt.
					if(iRecordRequest != REQUEST_NONE) {
						if(iRecordRequest == REQUEST_PAUSE) {
							Log.e("asd record","qqqq record Paused.........");
							iPaused = true;
							audioRecord.stop();
						}
						else {
							Log.e("asd","qqqq Record start.........");
							iPaused = false;
							audioRecord.startRecording();
						}
						iRecordRequest = REQUEST_NONE;
						Log.e("asd record","iRequest changed");
					}	
					// While paused the loop sleeps 1000 ms, so a new request can take up to a
					// second to take effect.
					if(iPaused) {
						tcurrTick = 1000;
					}
					else {			
						// Reads up to 160 samples, which is 20 ms of audio at 8 kHz.
						int bufferReadResult = audioRecord.read(record_temp,0,160);
						Log.e("REcordLen:","RecordLen:"+bufferReadResult);

						if (bufferReadResult > 0) {
							short[] inputShort = record_temp;
							Log.e("TAG", "eeee inputShort: " + inputShort.length);
							short[] outputShort =  QAudioHandler.echoCanceler.echoCancellation(inputShort, null, bufferReadResult, 10);
							Log.e("TAG", "eeee outputShort: " + outputShort.length);
							// Two bytes per sample that was read, e.g. 160 samples give 320 bytes,
							// written little-endian.
							byte[] outputByte = new byte[bufferReadResult*2];
							ByteBuffer bb = ByteBuffer.wrap(outputByte).order(ByteOrder.LITTLE_ENDIAN);
							ShortBuffer sb = bb.asShortBuffer();
							sb.put(outputShort);
							Log.e("TAG", "eeee outputByte: " + outputByte.length);
							iActivity.OnRecordJNI(outputByte, outputByte.length);		
						}
						
						// A zero-length read restarts the recorder and retries with
						// record_buf_unit/2, i.e. 80 samples.
						if(bufferReadResult == 0){
							audioRecord.startRecording();
							int bufferReadResultNew = audioRecord.read(record_temp,0,record_buf_unit/2);
							if(bufferReadResultNew > 0){
								short[] inputShort = record_temp;
								short[] outputShort =  QAudioHandler.echoCanceler.echoCancellation(inputShort, null, bufferReadResultNew, 10);
								byte[] outputByte = new byte[bufferReadResultNew*2];
								// When the canceller returns null the raw samples that were read
								// are sent instead.
								if(outputShort != null){
									Log.e("TAG", "eeee outputShort: " + outputShort.length);
									ByteBuffer bb = ByteBuffer.wrap(outputByte).order(ByteOrder.LITTLE_ENDIAN);
									ShortBuffer sb = bb.asShortBuffer();
									sb.put(outputShort);
									Log.e("TAG", "eeee outputByte: " + outputByte);
								} else {
									ByteBuffer bb = ByteBuffer.wrap(outputByte).order(ByteOrder.LITTLE_ENDIAN);
									ShortBuffer sb = bb.asShortBuffer();
									sb.put(record_temp, 0, bufferReadResultNew);
								}
								iActivity.OnRecordJNI(outputByte, outputByte.length);
							}
						}


						// When a pass took 10 ms or more the next pass starts at once; otherwise
						// the thread sleeps a full 10 ms, not the remainder.
						tcurrTick = System.currentTimeMillis() - tcurrTick;
						if(tcurrTick >= 10)
							continue;
						tcurrTick = 10;
					}
					try {
						Thread.sleep(tcurrTick,0);
					} catch (Exception ee) {
					}
				}
				// Cleared so the wait loop in run() can go on to teardown.
				recordThreadRunning = false;
			}
		}.start();
		playerThreadRunning = true;
		new Thread("Play"){
			public void run(){
				while(iRunning) {
					int ii;
					long tcurrTick = System.currentTimeMillis();
					if(iPlayerRequest != REQUEST_NONE) {
						if(iPlayerRequest == REQUEST_PAUSE) {
							Log.e("asd","qqqq Paused play.........");
							iPaused = true;
							iAudioPlayer.stop();
						}
						else {
							Log.e("asd","qqqq Start play.........");
							iPaused = false;
							iAudioPlayer.play();
						}
						iPlayerRequest = REQUEST_NONE;
					}
					if(iPaused) {
						tcurrTick = 1000;
					}
					else {
						int aLen;
						// Returns the number of valid bytes placed in iPlayBuf; zero or less means
						// nothing is played this pass.
						aLen = iActivity.GetPlayBufferJNI(iPlayBuf);
						if(aLen > 0) {
							// Whole 160-byte frames, e.g. aLen 500 gives 3 frames (480 bytes),
							// leaving 20 bytes for the tail write.
							int num = aLen / play_buf_unit;
							Log.e("Rab", "eeee --> " + play_buf_unit + " - " + record_buf_unit + " - " + num);
							short[] originalSamples;
							for(ii=0; ii<num; ii++) {
								Log.e("Rab","eeee iPlayBuf length --> "+iPlayBuf.length);
								byte[] temp = new byte[play_buf_unit];
								System.arraycopy(iPlayBuf,play_buf_unit*ii,temp,0,play_buf_unit);
								Log.e("Rab","eeee temp length --> "+temp.length);

								// Feed each played frame to the echo canceller as far-end signal
								originalSamples = convertByteArrayToShortArray(temp);
								QAudioHandler.echoCanceler.farendBuffer(originalSamples, originalSamples.length);
								// The same bytes that were given to the canceller are written to
								// the track, so the far-end reference matches what is played.
								iAudioPlayer.write(iPlayBuf, play_buf_unit * ii, play_buf_unit);
							}								
							// Leftover bytes shorter than one frame are played without being given
							// to the canceller.
							if(aLen > num*play_buf_unit) {
								iAudioPlayer.write(iPlayBuf, num*play_buf_unit, aLen - num*play_buf_unit);
							}

						}
						tcurrTick = System.currentTimeMillis() - tcurrTick;
						if(tcurrTick >= 10)
							continue;
						tcurrTick = 10;
					}
					try {
						Thread.sleep(tcurrTick,0);
					} catch (Exception ee) {
					}
				}
				playerThreadRunning = false;
			}
		}.start();
		
		// Waits until both threads exit, which happens only after Stop() clears iRunning, then
		// releases both devices and restores the normal audio mode.
		while(playerThreadRunning || recordThreadRunning) {
			try {
				Thread.sleep(100,0);
			} catch (Exception ee) {
			}
		}

		// Reached only after both workers have exited, so neither device is still in use by them.
		audioRecord.stop();
		iAudioPlayer.stop();
		audioRecord.release();
		iAudioPlayer.release();
		iAudioPlayer = null;
		audioRecord = null;

		// Undoes the communication mode set before the worker threads started.
		audioManager.setMode(AudioManager.MODE_NORMAL);
	}	
}
