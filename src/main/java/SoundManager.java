/*
 * Plays numbered MIDI or WAV resources through MMAPI players and stores the sound and vibration
 * switches in the "GameEffect" record. Each play request records its slot and loop flag in static
 * fields and starts a new thread running run(). That thread copies the request, clears busy so the
 * next request can proceed, stops whatever is playing, and starts the requested player. Only one
 * MIDI slot and one WAV slot are tracked, and run() stops and releases the other type's player, so
 * at most one plays at a time. The constructor must run first, since playback and player creation
 * go through the instance it stores.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static state is shared across all callers; the single instance exists only to serve as the
 * thread body and resource loader.
 */
public class SoundManager implements Runnable {

    private static boolean soundOn = true;
    private static boolean vibrationOn = true;
	private static boolean unusedFlag = true;

    private static Player[] players;

    /**
     * Slots currently owned by each format, or -1 when none is.
     */
    private static int wavSlot = -1;
    private static int midiSlot = -1;

    private static int requestedSlot;
    private static boolean requestLoop;

    /**
     * Format of each slot: 0 for MIDI and 1 for WAV.
     */
    private static byte[] slotTypes;
    /**
     * Set while a request waits for its playback thread to copy the request fields.
     */
    private static boolean busy = false;

    private static SoundManager instance;
    private static Display display;

    /**
     * playerCount bounds every valid slot number.
     */
    protected SoundManager(short playerCount, Display display) {
        players = new Player[playerCount];
        SoundManager.display = display;
        slotTypes = new byte[playerCount];
        loadSettings();
        instance = this;
    }

    /**
     * Loads "/<slot>.mid" for type 0 or "/<slot>.wav" for type 1, so slot 3 of type 1 reads
     * "/3.wav". Other types and failed loads leave the slot unchanged.
     */
    public static void createPlayer(int slot, byte type) {
        try {
            switch (type) {
                case 0:
                    players[slot] = Manager.createPlayer(instance.getClass().getResourceAsStream(new StringBuffer("/").append(slot).append(".mid").toString()),"audio/midi");
                    break;
                case 1:
                    players[slot] = Manager.createPlayer(instance.getClass().getResourceAsStream(new StringBuffer("/").append(slot).append(".wav").toString()),"audio/x-wav");
                    break;
            }

        } catch (Exception e) {
        }
    }

    private static void stopPlayer(Player player) throws Exception {
        if (player != null && player.getState() != Player.CLOSED) {
            player.stop();
        }
    }

    private static void releasePlayer(Player player) throws Exception {
        if (player != null && player.getState() != Player.CLOSED) {
            player.deallocate();
        }
    }

    /**
     * Shortcut that always requests MIDI.
     */
    public static synchronized void play(int targetId, boolean loop) {
        if(soundOn) {
            startPlayback(targetId,loop,(byte)0);
        }
    }

    public synchronized static void startPlayback(int targetId, boolean loop, byte type) {
        if(soundOn) {
            try {
                // Waits until the previous request's thread has copied the request fields, so they
                // are not overwritten first.
                while (busy) {
                    Thread.sleep(100);
                }
                busy = true;
                requestLoop = loop;
                requestedSlot = targetId;
                slotTypes[requestedSlot] = type;
                new Thread(instance).start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Only stops the slot if it is the one currently held for its format; other slots are ignored.
     */
    public synchronized static void stopSlot(int slot) {
        try {
            switch (slotTypes[slot]) {
                case 0:
                    if (midiSlot == slot) {
                        stopPlayer(players[midiSlot]);
                    }
                    break;
                case 1:
                    if (wavSlot == slot) {
                        stopPlayer(players[wavSlot]);
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    public static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                stopSlot(i);
            }
        }
    }

    public static void vibrate() {
        if(vibrationOn) {
            try {
                display.vibrate(500);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Existing settings are read from records 1 and 2 and written back through the setters.
     * Otherwise the record is recreated with two entries, both 1, so both switches start on.
     */
    private static void loadSettings() {
        if (ResourceStore.hasRecord("GameEffect")) {
			byte[] sound = ResourceStore.readRecord("GameEffect", 1);
			byte[] vibration = ResourceStore.readRecord("GameEffect", 2);
			setSoundOn(sound[0] != 0);
			setVibrationOn(vibration[0] != 0);
        } else {
            ResourceStore.deleteRecord("GameEffect");
            ResourceStore.createRecord("GameEffect", new byte[]{1});
            ResourceStore.createRecord("GameEffect", new byte[]{1});
        }

    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    /**
     * The setting is saved before it is applied; turning sound off also stops every player.
     */
    public static void setSoundOn(boolean v) {
        ResourceStore.writeRecord("GameEffect", 1, new byte[]{(byte) (v ? 1 : 0)});
        soundOn = v;
        if (!soundOn) {
            stopAll();
        }
    }

    public static boolean isVibrationOn() {
        return vibrationOn;
    }

    public static void setVibrationOn(boolean v) {
        ResourceStore.writeRecord("GameEffect", 2, new byte[]{(byte) (v ? 1 : 0)});
        vibrationOn = v;
    }

    public synchronized void run() {
        // This request's own copies: once busy is cleared, the next request may set the fields.
        int requestedSlot = SoundManager.requestedSlot;
        boolean requestLoop = SoundManager.requestLoop;
        try {
            busy = false;
            // Clears the current MIDI or WAV slot before deciding which players to release.
            stopAll();
            switch (slotTypes[requestedSlot]) {
                case 0:
                    if (wavSlot != -1) {
                        stopPlayer(players[wavSlot]);
                        releasePlayer(players[wavSlot]);
                        wavSlot = -1;
                    }
                    if (midiSlot != -1) {
                        stopPlayer(players[midiSlot]);
                        releasePlayer(players[midiSlot]);
                    }

                    midiSlot = requestedSlot;
                    break;
                case 1:
                    if (wavSlot != -1) {
                        stopPlayer(players[wavSlot]);
                        releasePlayer(players[wavSlot]);
                    }
                    if (midiSlot != -1) {
                        stopPlayer(players[midiSlot]);
                        releasePlayer(players[midiSlot]);
                        midiSlot = -1;
                    }
                    wavSlot = requestedSlot;
                    break;
            }

            // A closed or never-created player is rebuilt from its resource, and prefetch is
            // skipped if it is already playing.
            if ((players[requestedSlot] == null) || (players[requestedSlot].getState() == Player.CLOSED)) {
                createPlayer(requestedSlot,slotTypes[requestedSlot]);
            }

            if (players[requestedSlot] != null) {
                if (players[requestedSlot].getState() != Player.STARTED) {
                    players[requestedSlot].prefetch();
                }

                if (requestLoop) {
                    // -1 loops without end; 1 plays once.
                    players[requestedSlot].setLoopCount(-1);
                } else {
                    players[requestedSlot].setLoopCount(1);
                }

                players[requestedSlot].start();
            }

        } catch (Exception e) {
        }

    }

}
