/*
 * Stand-in for JSR-120 (Wireless Messaging API), which no registry serves: the members this app
 * calls. The SMS network itself is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

public interface Message {

    String getAddress();

    void setAddress(String address);
}
