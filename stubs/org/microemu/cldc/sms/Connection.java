/*
 * Stand-in for the phone's SMS network, which MicroEmulator 2.0.4 does not have. Its ConnectorImpl
 * opens "sms://..." through this class by name. The network has one phone on it, this one; its
 * number is the system property sms.number (default 0900000000). "sms://:PORT" opens a server
 * connection that receives what is sent to this phone's number on PORT; "sms://NUMBER[:PORT]" opens
 * a client connection that sends. Every message sent is written as one line to standard output
 * and appended to the file named by the system property sms.log, when it is set.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    /** Server connections of this phone, by port. */
    static final Hashtable<String, SmsConnection> servers = new Hashtable<String, SmsConnection>();

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IllegalArgumentException("not an sms address: " + name);
        }
        if (!name.startsWith("sms://:")) {
            return new SmsConnection(name, null);
        }
        // A later server connection on the same port takes it over (as after a restart of the app).
        String port = name.substring(7);
        SmsConnection server = new SmsConnection(name, port);
        servers.put(port, server);
        return server;
    }

    static String ownNumber() {
        return System.getProperty("sms.number", "0900000000");
    }

    /** Writes one sent message as a line to standard output and to the sms.log file. */
    static synchronized void record(String line) throws IOException {
        System.out.println(line);
        String file = System.getProperty("sms.log");
        if (file != null) {
            FileOutputStream out = new FileOutputStream(file, true);
            try {
                out.write((line + "\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }
}
