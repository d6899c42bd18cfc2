/*
 * A MIDlet that builds the GameView in its constructor and makes it the current display, leaving
 * the lifecycle callbacks empty. It also offers a shared time-seeded Random with a non-negative
 * helper. Two record-store helpers keep one byte array per named store: writeToRMS replaces the
 * newest record and readFromRMS returns it, or null.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class WCorporations extends MIDlet {

    public volatile GameView game;
    public Display display = Display.getDisplay(this);

    public static final Random random = new Random(System.currentTimeMillis());

    /**
     * Negative values are negated in two's complement, e.g. -5 becomes ~(-5) + 1 = 5, so results
     * lie in 0 to Integer.MAX_VALUE.
     */
    public static final int nextPosRndInt() {
        int rnd = random.nextInt();
        if (rnd < 0) {
            // the mask turns MIN_VALUE, whose negation overflows, into 0
            rnd = (~rnd + 1) & Integer.MAX_VALUE;
        }

        return rnd;
    }

    public void initGame() {
        game = new GameView(this);
    }

    public void startGame() {
        display.setCurrent(game);
    }

    /**
     * The game is created and shown here, before startApp is called.
     */
    public WCorporations() {
        initGame();
        startGame();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean d) {
    }

    public void writeToRMS(byte bt[], String name) {
        if (bt == null || name == null) {
            throw new NullPointerException("byte = " + bt + "name = " + name);
        }

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // only the latest record is kept
            if (store.getNumRecords() != 0) {
                // Record ids grow from 1, so getNextRecordID() - 1 is the id of the newest record.
                store.deleteRecord(store.getNextRecordID() - 1);
            }
            store.addRecord(bt, 0, bt.length);
        } catch (Exception e) {
        } finally {
            // closed whether or not the write went through
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public byte[] readFromRMS(String name) {

        //null point check
        if (name == null) {
            throw new NullPointerException("name = " + name);
        }
        byte bufData[] = null;
        try {
            // Because the store is opened with create set, reading an unknown name creates an
            // empty store and yields null.
            RecordStore store = RecordStore.openRecordStore(name, true);
            // read the latest record
            if (store.getNumRecords() != 0) {
                bufData = store.getRecord(store.getNextRecordID() - 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // On any failure, as on an empty store, the caller gets null.
            bufData = null;
        }
        return bufData;
    }
}
