/*
 * Stand-in for the dialer's native call engine, which is not here. It plays the far end as a loopback:
 * the audio sent comes back, in order, as the far end's audio.
 */
package com.ralbeMex;

import java.io.ByteArrayOutputStream;

public class CallEngine {
	private final ByteArrayOutputStream iPending = new ByteArrayOutputStream();

	public synchronized void Send(byte[] aBuf, int aLen) {
		iPending.write(aBuf, 0, aLen);
	}

	// Fills aBuf with the oldest audio not yet received and returns how many bytes it put there.
	public synchronized int Receive(byte[] aBuf) {
		byte[] pending = iPending.toByteArray();
		int len = Math.min(pending.length, aBuf.length);
		System.arraycopy(pending, 0, aBuf, 0, len);
		iPending.reset();
		iPending.write(pending, len, pending.length - len);
		return len;
	}
}
