package com.norbelio.pa.client;

import javax.microedition.midlet.MIDlet;

/**
 * Purchase client: sends one purchase message by SMS on a background thread (PageTransmitter$1)
 * and keeps the purchase status that a send which went through recorded.
 */
public class PageTransmitter
{
	/** Short code the purchase message is sent to. */
	private static final String ADDRESS = "sms://7788";

	// Only one send runs at a time; set by purchase(), cleared by the send thread.
	private static volatile boolean busy;
	private static volatile boolean connecting;

	private MIDlet midlet;
	private byte[] payload;
	// 0 until a send went through, then 1; nothing else sets it.
	private volatile int pageNumber;
	private PageTransmitter$1 thread;

	public PageTransmitter()
	{
	}

	public void init(MIDlet midlet)
	{
		this.midlet = midlet;
		// Built once here; purchase before init or after destroy returns without sending.
		this.payload = ("BUY " + midlet.getClass().getName()).getBytes();
	}

	public void purchase()
	{
		if (this.midlet == null)
			return;
		// busy is static and is checked and set under the class lock, so two calls, even on
		// different transmitters, cannot both start a send.
		synchronized (PageTransmitter.class)
		{
			if (busy)
				return;
			busy = true;
		}
		// The thread gets the status as it is at this moment.
		this.thread = new PageTransmitter$1(this, this.pageNumber);
		this.thread.start();
	}

	public int getPurchaseStatus()
	{
		return this.pageNumber;
	}

	public void destroy()
	{
		this.midlet = null;
		this.thread = null;
	}

	static String getAddress(PageTransmitter t)
	{
		return ADDRESS;
	}

	static byte[] getPayload(PageTransmitter t)
	{
		return t.payload;
	}

	static void setConnecting(boolean value)
	{
		connecting = value;
	}

	static void setPageNumber(PageTransmitter t, int value)
	{
		t.pageNumber = value;
	}

	static void setBusy(boolean value)
	{
		busy = value;
	}

	static void onTransmitDone(PageTransmitter t)
	{
		// Only drops the thread reference; busy is cleared through setBusy.
		t.thread = null;
	}
}
