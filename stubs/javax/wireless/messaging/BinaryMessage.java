/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: a binary message.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {

    byte[] getPayloadData();

    void setPayloadData(byte[] data);
}
