/*
 * Starts the midlet, enters the trial, then calls update by hand to reach expiry on an exact
 * frame. Once the trial request clears, the polling thread is taken, gameThread is cleared and the
 * thread is joined for up to 5 seconds. The loop runs update from trialElapsed up to trialFrames
 * with the message unchanged, and one more update changes it and brings back the form with Exit
 * and Buy but not Trial.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** J2: Trial starts the game; after trialFrames passes the form returns, expired. */
public class TrialTest {

    @Test
    public void trialStartsGameAndExpiresBackToForm() throws Exception {
        GameMidlet midlet = GameDriver.start();
        String text = midlet.messageItem.getText();
        RaceGame game = GameDriver.trial(midlet);
        assertEquals(0, game.getSceneIndex());
        GameDriver.waitFor(() -> !midlet.trialRequested);

        Thread polling = GameMidlet.gameThread;
        GameMidlet.gameThread = null;
        polling.join(5000);
        for (int i = midlet.trialElapsed; i < GameMidlet.trialFrames; i++) {
            midlet.update();
        }
        assertEquals("not expired before trialFrames passes", text, midlet.messageItem.getText());
        midlet.update();

        assertNotEquals(text, midlet.messageItem.getText());
        GameDriver.waitFor(() -> GameDriver.current(midlet) == midlet.form);
        assertTrue(GameDriver.commands(midlet.form).contains(midlet.exitCommand));
        assertFalse(GameDriver.commands(midlet.form).contains(midlet.trialCommand));
        assertTrue(GameDriver.commands(midlet.form).contains(midlet.buyCommand));
    }
}
