/*
 * Checks the locked start and the SMS purchase flow against MicroEmulator's SMS Connection, which
 * counts send attempts and refuses messages until it is set to accept. j3 runs last because an
 * accepted purchase stores 99 in record bb. With that stored, the restart at its end must open the
 * game canvas instead of the form.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/** J1 and J3; J3 unlocks for good, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    static GameMidlet midlet;

    @BeforeClass
    public static void startLocked() {
        midlet = GameDriver.start();
    }

    /**
     * A send is in progress while any live thread's class name ends in PageTransmitter$1.
     */
    static boolean sending() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().endsWith("PageTransmitter$1"));
    }

    static void buyAndWait(int attempts) {
        midlet.commandAction(midlet.buyCommand, midlet.form);
        // Waits for both the expected total of attempts and the end of the send thread, so the
        // status reads that follow are settled.
        GameDriver.waitFor(() -> Connection.getSendAttempts() == attempts && !sending());
    }

    static int storedUnlock() {
        return ResourceStore.readRecord("bb", 1)[0];
    }

    @Test
    public void j1LockedStartShowsFormWithBuyTrialAndTicker() {
        assertSame(midlet.form, GameDriver.current(midlet));
        assertTrue(GameDriver.commands(midlet.form).contains(midlet.buyCommand));
        assertTrue(GameDriver.commands(midlet.form).contains(midlet.trialCommand));
        GameDriver.waitFor(() -> midlet.form.getTicker() != null);
    }

    @Test
    public void j3BuyRefusedStaysLockedThenAcceptedUnlocksForNextStart() throws Exception {
        String text = midlet.messageItem.getText();
        buyAndWait(1);
        // A refused send leaves the purchase status at 0 and stores no 99.
        assertEquals(0, midlet.transmitter.getPurchaseStatus());
        assertNotEquals(99, storedUnlock());
        buyAndWait(2);
        assertEquals(0, midlet.transmitter.getPurchaseStatus());

        Connection.setAccepting(true);
        buyAndWait(3);
        assertEquals(1, Connection.getAcceptedMessages().size());
        assertEquals("sms://7788", Connection.getAcceptedMessages().get(0).getAddress());
        // The status changes only after a send goes through. The test then expects the MIDlet to
        // store 99, change the message text and offer Exit.
        assertNotEquals(0, midlet.transmitter.getPurchaseStatus());
        GameDriver.waitFor(() -> midlet.unlockState == 99);
        assertEquals(99, storedUnlock());
        GameDriver.waitFor(() -> !text.equals(midlet.messageItem.getText()));
        assertTrue(GameDriver.commands(midlet.form).contains(midlet.exitCommand));

        GameMidlet next = GameDriver.restart(midlet);
        GameDriver.waitFor(() -> next.gameCanvas != null && GameDriver.current(next) == next.gameCanvas);
    }
}
