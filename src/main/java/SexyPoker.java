/*
 * Runs a MIDP game as a MIDlet that shows a GameCanvas and persists a player name, seven small
 * integers and a save timestamp in a record store. The platform calls startApp, pauseApp and
 * destroyApp, and these start or stop the canvas. quit saves state, stops the canvas and ends the
 * MIDlet. saveState writes nine records in a fixed order: the name, the seven values as one byte
 * each, then the timestamp as eight bytes. loadState reads them back by record IDs 1 to 9, so both
 * methods depend on that order and share the static fields as the values to persist.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SexyPoker extends MIDlet {

	/**
	 * Built once in the constructor and kept for the MIDlet's life; the lifecycle methods start
	 * and stop it as the MIDlet changes state.
	 */
	private final GameCanvas gameCanvas;
	Display display;
	String recordName;
    static RecordStore recordStore;

    // Values persisted in the record store
    static int savedStateOne = 0;
    static int savedStateTwo = 0;
    static int savedStateThree = 0;
    static int savedStateFour = 0;
    static int savedStateFive = 0;
    static int savedStateSix = 0;
    static int savedStateSeven = 0;
    /**
     * Both loadState and saveState call getBytes on this, so it must be set before either runs.
     */
    static String playerName;
    /**
     * Set by quit just before saving; loadState replaces it with the stored value or the current
     * time.
     */
    static long lastSavedTime = 0;
            
	public SexyPoker() {
	    recordName = "SexyPoker";
        display = Display.getDisplay(this);
        gameCanvas = new GameCanvas(display, this);
	}

	/**
	 * A first start is told apart from a resume by whether the display has anything current yet.
	 */
	public final void startApp() {
	    
		Displayable current = Display.getDisplay(this).getCurrent();

		// First start: nothing is shown yet
		if ( current == null ) {
		    // MIDP-1.0 IS NOT SUPPORTED
		    if (System.getProperty("microedition.profiles").equals("MIDP-1.0")) {
                // quit still runs saveState and notifyDestroyed here, and the return keeps the
                // canvas from ever being shown.
                quit();
                return;
            }
            
			Display.getDisplay(this).setCurrent(gameCanvas);
			
			// START GAME
			gameCanvas.start();

			// START FULL SCREEN MODE
			gameCanvas.setFullScreenMode(true);
			return;
		}

		if ( current == gameCanvas ) {
		    // RESUMING
			gameCanvas.start();
		}
		// Setting the current displayable again brings it back to the foreground after a pause,
		// whether or not it is the canvas.
		Display.getDisplay(this).setCurrent(current);
	}

	public final void pauseApp() {
		gameCanvas.stop();
	}

	public final void destroyApp(boolean unconditional) {
		gameCanvas.stop();
	}

	final void quit() {

		// SAVE GAME STATE
        lastSavedTime = System.currentTimeMillis();
        // lastSavedTime must be set first, because saveState encodes it through writeTimestamp.
        saveState();

		// SHUTDOWN GAME
		gameCanvas.stop();
        notifyDestroyed();
	}
    
    // Method to load game state
    final void loadState() {
        
        // The one-byte defaults keep the element reads at the end valid if the store cannot be
        // read.
        byte[] name = null, rmsOne = new byte[1], rmsTwo = new byte[1], rmsThree = new byte[1], rmsFour = new byte[1], rmsFive = new byte[1];
        byte[] rmsSix = new byte[1], rmsSeven = new byte[1];
        name = playerName.getBytes();
        long ltime = 0;
    
        try {
            recordStore = RecordStore.openRecordStore( recordName, true );
        
            // An empty store means nothing was saved yet, so the current field values and the
            // current time are used instead.
            if ( recordStore.getNumRecords() > 0 ) {
    
                // IDs 1 to 9 match the add order in saveState, which recreates the store so
                // numbering restarts at 1.
                name = recordStore.getRecord(1);
                rmsOne = recordStore.getRecord(2);
                rmsTwo = recordStore.getRecord(3);
                rmsThree = recordStore.getRecord(4);
                rmsFour = recordStore.getRecord(5);
                rmsFive = recordStore.getRecord(6);
                rmsSix = recordStore.getRecord(7);
                rmsSeven = recordStore.getRecord(8);
                // readTimestamp returns 0 if the record cannot be decoded.
                ltime = readTimestamp(recordStore.getRecord(9));
                
            } else {
            
                name = playerName.getBytes();
                // Values pass through a byte cast even here, so an int outside -128..127 comes
                // back wrapped; for example, 200 becomes -56.
                rmsOne[0] = (byte) savedStateOne;
                rmsTwo[0] = (byte)savedStateTwo;
                rmsThree[0] = (byte)savedStateThree;
                rmsFour[0] = (byte)savedStateFour;
                rmsFive[0] = (byte)savedStateFive;
                rmsSix[0] = (byte)savedStateSix;
                rmsSeven[0] = (byte)savedStateSeven;
                ltime = System.currentTimeMillis();
            
            }

            recordStore.closeRecordStore();

        } catch ( RecordStoreException e) {
            // A failed read leaves the store open; close it, or the next save cannot delete it
            try {
                recordStore.closeRecordStore();
            } catch ( Exception closed ) {}
        }
        
        // ASSIGN THE DATA TO THE CORRECT GLOBAL VARIABLES
        // An empty name is stored as an empty record, which getRecord returns as null
        playerName = ( name == null ) ? "" : new String ( name, 0, name.length );
        // Only the first byte of each record is used, and it is sign-extended into the int.
        savedStateOne = rmsOne[0];
        savedStateTwo = rmsTwo[0];
        savedStateThree = rmsThree[0];
        savedStateFour = rmsFour[0];
        savedStateFive = rmsFive[0];
        savedStateSix = rmsSix[0];
        savedStateSeven = rmsSeven[0];
        lastSavedTime = ltime;

    }
    
    /**
     * Decodes the eight big-endian bytes that writeTimestamp produces with writeLong; any
     * exception, such as a record shorter than eight bytes, yields 0.
     */
    public final long readTimestamp(byte [] rms) {

        ByteArrayInputStream bais;
		DataInputStream dis;

		long time = 0;

        try {

			bais = new ByteArrayInputStream(rms);
			dis = new DataInputStream(bais);
			time = dis.readLong();
			bais.close();
			dis.close();
		
		} catch ( Exception e ) {}
			
		return time;
	}
	
	/**
	 * Encodes lastSavedTime as eight bytes; on any exception the result stays null.
	 */
	public final byte[] writeTimestamp() {
	
		ByteArrayOutputStream baos;
		DataOutputStream dos;

		byte [] rms = null;

		try {
		
		    baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeLong(lastSavedTime);

			rms = baos.toByteArray();
			baos.close();
			dos.close();
			
		} catch (Exception e) {}
			
		return rms;
	}

    // Method to save game state
    final void saveState() {
    
        byte[] name = null, rmsOne = new byte[1], rmsTwo = new byte[1], rmsThree = new byte[1], rmsFour = new byte[1], rmsFive = new byte[1];
        byte[] rmsSix = new byte[1], rmsSeven = new byte[1];
        byte[] ltime = writeTimestamp();
        name = playerName.getBytes();
        rmsOne[0] = (byte) savedStateOne;
        rmsTwo[0]= (byte)savedStateTwo;
        rmsThree[0] = (byte)savedStateThree;
        rmsFour[0] = (byte)savedStateFour;
        rmsFive[0] = (byte)savedStateFive;
        rmsSix[0] = (byte)savedStateSix;
        rmsSeven[0] = (byte)savedStateSeven;
    
        try {
            // Opened without creating it, so saving relies on loadState having created the store;
            // otherwise RecordStoreNotFoundException, a RecordStoreException, goes to the catch
            // and nothing is written.
            recordStore = RecordStore.openRecordStore ( recordName, false );
        
            // A store with no records takes the nine records directly, receiving IDs 1 to 9 in the
            // order loadState reads them.
            if (recordStore.getNumRecords() == 0) {

                recordStore.addRecord(name, 0, name.length );
                recordStore.addRecord(rmsOne, 0, rmsOne.length );
                recordStore.addRecord(rmsTwo, 0, rmsTwo.length );
                recordStore.addRecord(rmsThree, 0, rmsThree.length );
                recordStore.addRecord(rmsFour, 0, rmsFour.length );
                recordStore.addRecord(rmsFive, 0, rmsFive.length );
                recordStore.addRecord(rmsSix, 0, rmsSix.length );
                recordStore.addRecord(rmsSeven, 0, rmsSeven.length );
                recordStore.addRecord(ltime, 0, ltime.length);

            } else {
        
                // Recreate the store so the records are numbered from 1 again
                recordStore.closeRecordStore();
                // Deletion needs the store closed, hence the close just above.
                RecordStore.deleteRecordStore( recordName );
                recordStore = RecordStore.openRecordStore ( recordName, true );
    
                recordStore.addRecord(name, 0, name.length );
                recordStore.addRecord(rmsOne, 0, rmsOne.length );
                recordStore.addRecord(rmsTwo, 0, rmsTwo.length );
                recordStore.addRecord(rmsThree, 0, rmsThree.length );
                recordStore.addRecord(rmsFour, 0, rmsFour.length );
                recordStore.addRecord(rmsFive, 0, rmsFive.length );
                recordStore.addRecord(rmsSix, 0, rmsSix.length );
                recordStore.addRecord(rmsSeven, 0, rmsSeven.length );
                recordStore.addRecord(ltime, 0, ltime.length);
            }
            
            recordStore.closeRecordStore();

        } catch ( RecordStoreException error) {
            try {
                recordStore.closeRecordStore();
            } catch ( Exception closed ) {}
        }
        
    }
}
