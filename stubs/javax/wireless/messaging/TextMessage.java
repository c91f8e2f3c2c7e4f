/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: a text message.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String text);
}
