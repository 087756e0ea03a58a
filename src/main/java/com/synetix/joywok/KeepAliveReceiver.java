/*
 * Logs each broadcast it receives and holds a keep-alive element that serializes to a single
 * newline, in the form Smack's XMPPConnection.send accepts for writing raw text onto the stream.
 */
package com.synetix.joywok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.PlainStreamElement;

public class KeepAliveReceiver extends BroadcastReceiver {

	/**
	 * A bare newline is whitespace between stanzas, so a server reads no packet from it.
	 */
	private PlainStreamElement keepAliveElement = new PlainStreamElement() {

		@Override
		public CharSequence toXML() {
			return "\n";
		}

	};

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w("QWE", "Receive!");
		
		Log.w("ABC", "gogogo");
		XMPPConnection conn = null;
		if (conn != null) {
			try {
				conn.send(this.keepAliveElement);
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		} 
	}
}
