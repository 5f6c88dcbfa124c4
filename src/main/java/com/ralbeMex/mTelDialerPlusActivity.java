package com.ralbeMex;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class mTelDialerPlusActivity extends Activity {
	private final CallEngine iCallEngine = new CallEngine();
	private QAudioHandler iAudioHandler;

	@Override
	protected void onCreate(Bundle aSavedInstanceState) {
		super.onCreate(aSavedInstanceState);
		iAudioHandler = QAudioHandler.getInstance(this, this);
		iAudioHandler.EnableAudio(true);
		Log.d("mTelDialer", "audio enabled");
	}

	@Override
	protected void onDestroy() {
		// Stops capture and playback before the activity is torn down; the handler's threads call
		// back into this activity with every frame.
		iAudioHandler.Stop();
		super.onDestroy();
	}

	// Called from the handler's Record thread with each captured frame
	public void OnRecordJNI(byte[] aBuf, int aLen) {
		// Runs on the Record thread while GetPlayBufferJNI runs on the Play thread.
		iCallEngine.Send(aBuf, aLen);
	}

	// Called from the handler's Play thread; returns how many bytes of the call's audio it put in aBuf
	public int GetPlayBufferJNI(byte[] aBuf) {
		return iCallEngine.Receive(aBuf);
	}
}
