/*
 * Stand-in for the phone's SMS sending: the "sms" connection that MicroEmulator's Connector
 * opens for "sms://<number>". Instead of sending, it records each message: it prints
 * "SMS to <number>: <text>" and keeps it in SENT. An address that is not a phone number
 * (an optional "+" and digits) fails as a phone would refuse it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
	// Each message sent, as "<number>: <text>"
	public static final Vector SENT = new Vector();

	private String number;

	public javax.microedition.io.Connection open(String name) throws IOException
	{
		number = name.substring(name.indexOf("://") + 3);
		String digits = number.startsWith("+") ? number.substring(1) : number;
		if (digits.length() == 0)
			throw new IOException("No phone number: " + name);
		for (int i = 0; i < digits.length(); i++)
			if (!Character.isDigit(digits.charAt(i)))
				throw new IOException("Not a phone number: " + name);
		return this;
	}

	public Message newMessage(String type)
	{
		// Any type gives a text message here, where JSR-120 throws IllegalArgumentException for an
		// unknown type.
		return new Text();
	}

	public void send(Message message) throws IOException
	{
		String record = number + ": " + ((Text) message).text;
		SENT.addElement(record);
		System.out.println("SMS to " + record);
	}

	public void close()
	{
	}

	private static class Text implements TextMessage
	{
		String text = "";

		public void setPayloadText(String text)
		{
			this.text = text;
		}
	}
}
