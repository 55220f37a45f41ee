/*
 * Gates the game behind a purchase: a stored record says whether the full version is unlocked, and
 * if it is not, a form offers buying or a timed trial while a background thread polls the purchase
 * status. commandAction only sets flags for buy and trial, and the loop in run acts on them. It
 * starts the game canvas for a trial and, through update, ends the trial after trialFrames passes
 * and unlocks once the transmitter reports a purchase. The loop keeps running only while
 * gameThread refers to it.
 */
import com.norbelio.pa.client.PageTransmitter;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements CommandListener, Runnable {
    
    public PageTransmitter transmitter = new PageTransmitter();
    Display display;
    int trialElapsed = 0;
    public static int frameDelayMs = 100;
    /**
     * Identity of the running polling thread; assigning any other value stops the loop in run
     * after its current pass.
     */
    public static volatile Thread gameThread = null;        
    Ticker ticker = new Ticker("Extreme Powerboat");
    Command exitCommand = new Command( "\u7d50\u675f", Command.EXIT, 1 );
    Command buyCommand = new Command( "\u8cfc\u8cb7", Command.SCREEN, 1 );//8cfc8cb7 
    Command trialCommand = new Command( "\u8a66\u73a9", Command.SCREEN, 1 );
    
    Form form = new Form("");
    boolean trialActive;
    RaceGame gameCanvas;
    public static final int fps = 1000 / frameDelayMs;//10
    /**
     * With a 100 ms delay this is 10 passes per second and 600 passes, about 60 seconds of trial.
     */
    public static final int trialFrames = 60 * fps;//60*10
    StringItem messageItem = new StringItem("","");        
    boolean trialRequested, buyRequested;
    
    /**
     * Mirrors the first byte of the "bb" record; lockedState and unlockedState are the only values
     * written to it here.
     */
    public byte unlockState;
    public final byte lockedState = (byte)(-1);
    public final byte unlockedState = 99;

    public GameMidlet() {
        
        form.addCommand(buyCommand);
        form.addCommand(trialCommand);
        messageItem.setText("\u591a\u8b1d\u4f7f\u7528Extreme Powerboat\u8a66\u7528\u7248\u3002\u8a66\u7528\u7248\u53ea\u80fd\u4f5c60\u79d2\u8a66\u73a9\u3002"
                +"\u5982\u6b32\u9ad4\u9a57\u904a\u6232\u4e4b\u5b8c\u5168\u7248\u672c\uff0c"
                +"\u8acb\u6309 \"\u8cfc\u8cb7\" "
                +"\u4e26\u6309\u6307\u793a\u9032\u884c\u8cfc\u8cb7\u3002");
        form.append(messageItem);
        form.setCommandListener(this);
    }

    public void startApp() {
        // An unlocked copy goes straight to the game, with no form, polling thread or transmitter.
        if (isUnlocked()){
            startGame();
        }
        else{
            display = Display.getDisplay( this );
            display.setCurrent(form);
            gameThread = new Thread(this);    
            gameThread.start();                
            transmitter.init(this);
        }
    }

    public void pauseApp() {
        notifyPaused();
    }

    public void destroyApp( boolean force ) {
        transmitter.destroy();
        notifyDestroyed();
    }

    public void commandAction( Command command, Displayable s ) {    
        // Exit is handled at once on the UI thread, while buy and trial only set flags that the
        // next pass of run acts on.
        if ( command.getCommandType() == Command.EXIT )
            destroyApp( true );
        else if (command.getLabel() == "\u8cfc\u8cb7")
            buyRequested = true;
        else if (command.getLabel() == "\u8a66\u73a9")
            trialRequested = true;
    }
    
    public void showTicker() {
        form.setTicker(ticker);
    }

    public void run(){        
        Thread thisThread = Thread.currentThread();            
        long delta;
        try {           
            // Loops until gameThread is replaced, for example set to null or to another thread.
            while( thisThread == gameThread ) {
                delta = System.currentTimeMillis();
                if (buyRequested) {
                    transmitter.purchase();
                    buyRequested = false;
                }
                if (trialRequested) {
                    startGame();
                    trialElapsed = 0;
                    trialRequested = false;
                }
                update();
                delta = System.currentTimeMillis() - delta;
                // Pads each pass to frameDelayMs so that trialElapsed counts in steps of about 100
                // ms.
                if (delta < frameDelayMs)
                        Thread.sleep(frameDelayMs - delta);
            }
        } catch(InterruptedException ex) { }
    }

    public void update() {
        trialElapsed++;    
        // trialElapsed counts passes whether or not a trial is running and returns to 0 once it
        // exceeds trialFrames; startGame also zeroes it so a trial gets the full period.
        if( trialElapsed > trialFrames ){          
            // Ends the trial only if no purchase was reported: the form comes back with the exit
            // command in place of the trial command.
            if ( trialActive && transmitter.getPurchaseStatus() == 0 ) {//The trial passed
                
                trialActive = false;
                messageItem.setText("Extreme Powerboat\u8a66\u7528\u7248\u4e4b"
                        +"\u8a66\u7528\u671f\u5df2\u904e\u3002"            
                        +"\u5982\u6b32\u9ad4\u9a57\u904a\u6232\u4e4b\u5b8c\u5168\u7248\u672c\uff0c"
                        +"\u8acb\u6309 \"\u8cfc\u8cb7\" "
                        +"\u4e26\u6309\u6307\u793a\u9032\u884c\u8cfc\u8cb7\u3002");
                form.addCommand(exitCommand);
                form.removeCommand(trialCommand);
                display.setCurrent(form);
            }
            trialElapsed = 0;
        }
        //checking the registration
        if( transmitter.getPurchaseStatus() != 0 && (int)unlockState==lockedState ) {
            unlock();
            messageItem.setText("\u5b8c\u5168\u7248\u5df2\u6210\u529f\u555f\u52d5! "
                    +"\u8acb\u95dc\u9589\u7a0b\u5f0f\u91cd\u65b0\u958b\u555f\u3002");//7a0b5f0f
            form.addCommand(exitCommand);
            form.removeCommand(trialCommand);
        }
        showTicker();
    }

    public void startGame() {
        trialElapsed = 0;
        // The canvas is built only once; later trials reuse it, make it current and reset it with
        // setScreen(0).
        if( gameCanvas == null ) 
            gameCanvas = new RaceGame( this, (byte)0,
                    (short)152,
                    (short)10 );                                            
        else {
            Display.getDisplay(this).setCurrent( gameCanvas );                    
            gameCanvas.setScreen((byte) 0);
        }
        trialActive = true;
        gameCanvas.start( );
    }

    public boolean isUnlocked(){
        // A missing record is created in the locked state, so a fresh install starts locked.
        if( ResourceStore.hasRecord("bb") ) {
            unlockState = ResourceStore.readRecord("bb",1)[0];
        } else {
            ResourceStore.deleteRecord("bb");
            ResourceStore.createRecord("bb", new byte[]{(byte)lockedState} );
            unlockState = lockedState;
        }
        return (int)unlockState==unlockedState;
    }
    
    public void unlock(){
        // Writes the unlocked byte using the same index argument 1 that isUnlocked reads with.
        ResourceStore.writeRecord( "bb", 1, new byte[]{ unlockedState } );
        unlockState = unlockedState;        
    }
}
