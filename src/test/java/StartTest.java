import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void logoThenSoundPrompt() throws Exception {
		GameDriver.start();
		assertTrue(GameDriver.until(-3, 200));
		assertEquals(-3, GameCanvas.currentState);
	}
}
