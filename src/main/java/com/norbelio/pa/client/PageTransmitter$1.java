/*
 * Sends the transmitter's payload as one binary wireless message to the transmitter's address on a
 * background thread. It then clears the shared busy flag and notifies the transmitter that the
 * transfer has finished.
 */
package com.norbelio.pa.client;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

class PageTransmitter$1 extends Thread
{
	int pageNumber;
	private final PageTransmitter transmitter;

	PageTransmitter$1(PageTransmitter transmitter, int pageNumber)
	{
		this.transmitter = transmitter;
		this.pageNumber = pageNumber;
	}

	public void run() {
		String error = "Pt1 error";
		try {
			// The same address string both opens the connection and addresses the message.
			String sAddr = PageTransmitter.getAddress(this.transmitter);
			String openError = "Pt1 error";
			MessageConnection conn = 
					(MessageConnection)Connector.open(
					sAddr);

			String messageError = "Pt2 error";
			BinaryMessage msg = 
					(BinaryMessage)conn.newMessage("binary");
			String addressError = "Pt3 error";
			msg.setAddress(sAddr);

			byte[] buf = PageTransmitter.getPayload(this.transmitter);
			msg.setPayloadData(buf);
			try
			{
				// The static connecting flag is raised only for the send and lowered again on
				// success or a SecurityException.
				PageTransmitter.setConnecting(true);
				conn.send(msg);
				String s = new String(buf);
				// A completed send resets the transmitter's page number to 1.
				PageTransmitter.setPageNumber(this.transmitter, 1);
				PageTransmitter.setConnecting(false);
			}
			catch (SecurityException se)
			{
				PageTransmitter.setConnecting(false);
			}
			conn.close();
		}
		catch (IOException ex)
		{
		}
		// This is reached after success or a caught IOException.
		PageTransmitter.setBusy(false);
		PageTransmitter.onTransmitDone(this.transmitter);
	}
}
