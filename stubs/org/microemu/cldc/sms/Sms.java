/*
 * Stand-in for the JSR-120 message objects of the SMS network of org.microemu.cldc.sms.Connection:
 * a text message and a binary message, each with the address it goes to or came from.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

abstract class Sms implements Message {

    private String address;

    Sms(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    static final class Text extends Sms implements TextMessage {
        private String text;

        Text(String address, String text) {
            super(address);
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    static final class Binary extends Sms implements BinaryMessage {
        private byte[] data;

        Binary(String address, byte[] data) {
            super(address);
            this.data = data;
        }

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }
}
