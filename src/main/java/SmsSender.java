/*
 * Sends one text message over WMA to the given number and records success in the static sent flag.
 * The flag is set to false first, so a failed send never leaves an earlier true. Any Throwable
 * counts as failure, and the connection is closed afterwards if it was opened.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信计费：通过 WMA 发送一条短信，结果记在 sent 中。
 * MicroEmulator 没有短信中心：Connector.open("sms://...") 返回 null，发送失败，sent 保持 false。
 */
public class SmsSender {
	public static boolean sent = false;
	private Main midlet;

	public SmsSender(Main midlet) {
		this.midlet = midlet;
	}

	public void send(String text, String number) {
		SmsSender.sent = false;
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector.open("sms://" + number);
			TextMessage msg = (TextMessage) conn
					.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(text);
			conn.send(msg);
			SmsSender.sent = true;
		} catch (Throwable ex) {
			SmsSender.sent = false;
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Throwable ex) {
		}
	}
}
