/*
 * Starts the map application and registers it to receive SMS. The constructor records the
 * singleton and display and creates the debug log form. startApp runs its setup only once: it
 * loads resources, opens SMS connections and then builds AppState, which loads settings and may
 * start the map. Each incoming message is handed to an SmsReceiver, and destroyApp stops the map
 * loop and saves settings.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

// The main MIDlet class
public class MMap extends MIDlet implements MessageListener {

    /**
     * The server address and key are read from and written to the saved config by AppState.
     */
    public static String userName = "";
    public static String userPassword = "";
    /**
     * Appended as the sid parameter of search requests.
     */
    public static String sessionId = "";
    public static Display display;
    public static AppState appState;
    private MessageConnection connection;
    /**
     * Set in the constructor, so other classes can reach the MIDlet.
     */
    public static MMap instance;

    public MMap() {
        instance = this;
        display = Display.getDisplay(this);
        new DebugForm(this);
    }

    public void startApp() {
        // The null check makes later startApp calls, such as a resume after pauseApp, skip setup.
        if (MMap.appState == null) {
            // Must run before AppState is built, because AppState's field initializers use
            // ResourceLoader's font and image loader.
            ResourceLoader.init();
            MMap midlet = this;
            try {
                String[] connections;
                // With true, PushRegistry lists only connections that have input waiting, meaning
                // the app was started by a pushed message. Each one gets this listener, but the
                // field keeps only the last one opened, which is index 0.
                if ((connections = PushRegistry.listConnections(true)) != null && connections.length != 0) {
                    for(int i = connections.length - 1; i >= 0; i--) {
                        try {
                            midlet.connection = (MessageConnection)Connector.open(connections[i]);
                            midlet.connection.setMessageListener(midlet);
                        } catch(SecurityException | IOException e) {
                            DebugForm.log("Listsen SMS: " + e.toString());
                        }
                    }
                } else {
                    // If no pushed input is waiting, a server SMS connection is opened on port
                    // 8430 instead.
                    String address = "sms://:8430";
                    try {
                        midlet.connection = (MessageConnection)Connector.open(address);
                        midlet.connection.setMessageListener(midlet);
                    } catch(SecurityException | IOException e) {
                        DebugForm.log("Listsen SMS: " + e.toString());
                    }
                }
            } catch(Exception e) {
                DebugForm.log("Listsen SMS: " + e.toString());
            }
            // AppState's constructor may call startGame. This field stays null until that
            // constructor returns.
            MMap.appState = new AppState();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        appState.stopGame();
    }

    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Called by the messaging runtime; the connection is handed straight to SmsReceiver.
     */
    public void notifyIncomingMessage(final MessageConnection connection) {
        ResourceLoader.log("there's a message comming!");
        new SmsReceiver(this, connection);
    }
}
