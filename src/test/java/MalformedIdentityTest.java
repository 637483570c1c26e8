import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A JAD whose HC-P identity does not parse leaves the user id unset.
 */
public class MalformedIdentityTest
{
	@Test
	public void aMalformedIdentityLeavesNoUserId() throws Exception
	{
		// Phone.start returns at once if another test class in this JVM already started the game,
		// so this check holds only when this class starts it first.
		Phone.start("src/test/resources/malformed.jad");
		// -1 is the unset user id.
		assertEquals(-1L, AppConfig.userId);
		assertEquals(0, Profile.status);
	}
}
