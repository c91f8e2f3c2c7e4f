import java.io.IOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsReceiver implements Runnable{
	/**the message connection*/
	private MessageConnection connection;
	/**the incoming message*/
	private Message message;
	/**addres of incoming message*/
	private String address;
	
	private String text = "";

	public SmsReceiver(MMap m,MessageConnection connection){
		this.connection = connection;
		new Thread(this).start();
	}
	
	public final void run(){
		try{
			// receive blocks this thread until a message arrives; after handling it, run returns,
			// so each instance handles at most one message.
			message = connection.receive();
			if(message==null) return;
			address = message.getAddress();
			if (address.startsWith("sms://")) {
					address = address.substring(6);
			   }
			if(message instanceof TextMessage){
				text=((TextMessage) message).getPayloadText();
				ResourceLoader.log("recieve form "+address+":");
				ResourceLoader.log(text);
			}
			else{
				byte[] payload = ((BinaryMessage) message).getPayloadData();
				AppState.mapView.handleSms(payload, address);
				ResourceLoader.log("recieve form "+address+":");
			}	
		}catch (IOException e) {
		}
	}
}
