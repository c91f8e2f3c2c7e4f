/*
 * Stand-in for a JSR-120 MessageConnection on the SMS network of org.microemu.cldc.sms.Connection:
 * a client connection sends (and delivers to this phone's own server ports), a server connection
 * queues what arrives on its port, tells its listener and hands it out through receive().
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

final class SmsConnection implements MessageConnection {

    private final String url;
    /** The port a server connection listens on; null for a client connection. */
    private final String port;
    private final Vector<Message> inbox = new Vector<Message>();
    private MessageListener listener;
    private boolean closed;

    SmsConnection(String url, String port) {
        this.url = url;
        this.port = port;
    }

    public Message newMessage(String type) {
        String address = port == null ? url : null;
        if (MessageConnection.TEXT_MESSAGE.equals(type)) {
            return new Sms.Text(address, "");
        }
        if (MessageConnection.BINARY_MESSAGE.equals(type)) {
            return new Sms.Binary(address, new byte[0]);
        }
        throw new IllegalArgumentException("message type " + type);
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        String address = message.getAddress();
        if (address == null || !address.startsWith("sms://") || address.length() == 6) {
            throw new IllegalArgumentException("no address to send to: " + address);
        }
        String from = "sms://" + Connection.ownNumber();
        String line = "SMS to " + address + " from " + from + " ";
        Message copy;
        if (message instanceof TextMessage) {
            String text = ((TextMessage) message).getPayloadText();
            line += "text " + text;
            copy = new Sms.Text(from, text);
        } else {
            byte[] data = ((BinaryMessage) message).getPayloadData();
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                hex.append(Integer.toHexString(0x100 | (data[i] & 0xff)).substring(1));
            }
            line += "binary " + hex;
            copy = new Sms.Binary(from, (byte[]) data.clone());
        }
        Connection.record(line);
        // Only this phone is on the network: a message to its own number on a port it listens on
        // is delivered there; anything else leaves the network unanswered.
        String target = address.substring(6);
        int colon = target.indexOf(':');
        if (colon > 0 && target.substring(0, colon).equals(Connection.ownNumber())) {
            SmsConnection server = Connection.servers.get(target.substring(colon + 1));
            if (server != null) {
                server.deliver(copy);
            }
        }
    }

    private void deliver(Message message) {
        MessageListener toTell;
        synchronized (this) {
            inbox.addElement(message);
            notifyAll();
            toTell = listener;
        }
        if (toTell != null) {
            toTell.notifyIncomingMessage(this);
        }
    }

    public synchronized Message receive() throws IOException {
        if (port == null) {
            throw new IOException("a client connection receives nothing");
        }
        while (inbox.isEmpty()) {
            if (closed) {
                throw new IOException("connection closed");
            }
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException("interrupted");
            }
        }
        Message message = inbox.firstElement();
        inbox.removeElementAt(0);
        return message;
    }

    public synchronized void setMessageListener(MessageListener listener) throws IOException {
        if (port == null) {
            throw new IOException("a client connection receives nothing");
        }
        this.listener = listener;
    }

    public synchronized void close() {
        if (port != null) {
            Connection.servers.remove(port, this);
        }
        closed = true;
        notifyAll();
    }
}
