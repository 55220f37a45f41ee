/*
 * Checks that the form's Exit command ends the MIDlet in MicroEmulator and that a later purchase()
 * call makes no SMS send attempt.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.cldc.sms.Connection;

/** J4: Exit from the form ends the MIDlet and releases the transmitter. */
public class ExitTest {

    @Test
    public void exitEndsMidletAndBuyAfterwardsSendsNothing() {
        GameMidlet midlet = GameDriver.start();
        midlet.commandAction(midlet.exitCommand, midlet.form);
        assertNull("the host no longer runs the MIDlet", MIDletBridge.getMIDletContext(midlet));

        midlet.transmitter.purchase();
        // waitFor returns as soon as no PageTransmitter$1 thread is alive, and purchase() starts
        // no thread while its midlet field is null, so the attempt count must still be zero.
        GameDriver.waitFor(() -> !PurchaseTest.sending());
        assertEquals(0, Connection.getSendAttempts());
    }
}
