import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The bomb's blast animation on the board, and the game's text messages.
 */
final class Shot
{
	int x;
	int y;

	// Animation time; each sprite of frames shows for 100 units
	int frame = 0;
	int[] frames = {21, 22, 23};
	boolean finished = false;

	Shot(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	void draw(Graphics g)
	{
		Icons.draw(g, x, y, frames[frame / 100], Graphics.HCENTER | Graphics.VCENTER);
	}

	// Sends a text message through the phone; true when it was sent
	static boolean sendSms(String number, String text)
	{
		MessageConnection connection = null;
		try
		{
			connection = (MessageConnection) Connector.open("sms://" + number);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
		finally
		{
			try
			{
				if (connection != null)
					connection.close();
			}
			catch (Exception e) {}
		}
	}
}
