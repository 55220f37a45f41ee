/*
 * Stand-in for the SMS billing service, used under MicroEmulator in place of the empty
 * org.microemu.cldc.sms.Connection of microemu-jsr-120 (whose open returns null). The billing
 * service itself is not rebuilt: every send is refused as unpaid with a SecurityException, unless
 * a test has called setAccepting(true). Nothing in the game, its start or any setting turns
 * accepting on.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private static boolean accepting;
    private static int sendAttempts;
    private static final List<Message> accepted = new ArrayList<Message>();

    private String address;

    public Connection() {
    }

    /** For tests only: accept sends from now on (true) or refuse them as unpaid (false, the default). */
    public static synchronized void setAccepting(boolean value) {
        accepting = value;
    }

    /** For tests only: back to refusing, with no sends counted or kept. */
    public static synchronized void reset() {
        accepting = false;
        sendAttempts = 0;
        accepted.clear();
    }

    /** Sends tried so far, refused or accepted. */
    public static synchronized int getSendAttempts() {
        return sendAttempts;
    }

    /** Messages accepted so far, oldest first (address and payload as sent). */
    public static synchronized List<Message> getAcceptedMessages() {
        return new ArrayList<Message>(accepted);
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection c = new Connection();
        c.address = name;
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!BINARY_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only binary messages: " + type);
        }
        Binary msg = new Binary();
        msg.setAddress(address);
        return msg;
    }

    public int numberOfSegments(Message msg) {
        // Always 1 here, whatever the payload; in JSR 120 the count depends on the message size.
        return 1;
    }

    public Message receive() throws IOException {
        // Always throws here; in JSR 120, receive blocks until a message arrives.
        throw new IOException("receive not supported");
    }

    public void send(Message msg) throws IOException {
        synchronized (Connection.class) {
            sendAttempts++;
            if (!accepting) {
                throw new SecurityException("unpaid");
            }
            accepted.add(msg);
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException {
    }

    public void close() throws IOException {
    }

    static class Binary implements BinaryMessage {

        private String address;
        private byte[] payload;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public byte[] getPayloadData() {
            return payload;
        }

        public void setPayloadData(byte[] data) {
            this.payload = data;
        }
    }
}
