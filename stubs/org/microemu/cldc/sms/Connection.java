/*
 * Stand-in for the phone's SMS device: MicroEmulator opens "sms://" through this class. It sends
 * nothing; each text message is recorded in SENT (address, a space, payload) and logged.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    public static final List<String> SENT = new ArrayList<String>();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (address == null) {
            throw new IOException("connection closed");
        }
        String sent = address + " " + ((Text) message).text;
        SENT.add(sent);
        System.out.println("SMS stand-in: " + sent);
    }

    public void close() {
        address = null;
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
