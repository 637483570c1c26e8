import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The top-ten score tables (0 quest, 1 survival) and their submission to the score server.
 */
final class Profile
{
	/**
	 * The table loaded last; "---" marks an empty row.
	 */
	static String[] names = new String[10];
	static int[] scores = new int[10];

	// Record ids the score server gave for each table
	static int[] recordIds = new int[2];

	static int status = 0;

	static void loadScores(int table)
	{
		for (int i = 0; i < 10; i++)
		{
			names[i] = "---";
			scores[i] = 0;
		}
		try
		{
			DataInputStream in = Game.readRecord("scores" + table);
			// No record leaves all ten rows empty; a short record throws and keeps the defaults
			// for the rest.
			for (int i = 0; in != null && i < 10; i++)
			{
				names[i] = in.readUTF();
				scores[i] = in.readInt();
			}
		}
		catch (Exception e) {}
	}

	// Puts the score into the loaded table under the player's name; its row, or -1 when it is
	// not in the top ten
	static int findRank(int score, int table)
	{
		int rank = 0;
		// An equal score goes below the ones already there; an empty row always takes the score.
		while (rank < 10 && !names[rank].equals("---") && score <= scores[rank])
			rank++;
		if (rank == 10)
			return -1;
		// Rows below move down one; the tenth is dropped.
		for (int i = 9; i > rank; i--)
		{
			names[i] = names[i - 1];
			scores[i] = scores[i - 1];
		}
		names[rank] = Screen.playerName;
		scores[rank] = score;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 10; i++)
			{
				out.writeUTF(names[i]);
				out.writeInt(scores[i]);
			}
			Game.writeRecord("scores" + table, bytes.toByteArray());
		}
		catch (Exception e) {}
		return rank;
	}

	// Sends a score to SCORES_SEND. The answer is {record id, place, place, place}, with -1
	// first when the server refuses it, or null when the server cannot be reached
	static int[] submitScore(String table, String name, int score)
	{
		String url = AppConfig.getProperty("SCORES_SEND") + "?game_id=" + AppConfig.getProperty("gameID")
				+ "&table=" + table + "&name=" + encode(name) + "&score=" + score;
		HttpConnection connection = null;
		String answer;
		int code;
		try
		{
			connection = (HttpConnection) Connector.open(url);
			code = connection.getResponseCode();
			StringBuffer text = new StringBuffer();
			// A body is read only for HTTP 200.
			if (code == HttpConnection.HTTP_OK)
			{
				InputStream in = connection.openInputStream();
				int c;
				while ((c = in.read()) != -1)
					text.append((char) c);
				in.close();
			}
			answer = text.toString().trim();
		}
		catch (Exception e)
		{
			return null;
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
		// Any other status gives this refusal.
		int[] reply = {-1, 0, 0, 0};
		if (code != HttpConnection.HTTP_OK)
			return reply;
		String[] parts = AppConfig.splitString(answer, ' ');
		try
		{
			for (int i = 0; i < 4; i++)
				reply[i] = Integer.parseInt(parts[i]);
		}
		catch (Exception e)
		{
			reply[0] = -1;
		}
		return reply;
	}

	// Escapes a name for a URL query
	private static String encode(String text)
	{
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
				out.append(c);
			else
				out.append('%').append(Integer.toHexString(0x100 | (c & 0xFF)).substring(1));
		}
		return out.toString();
	}
}
