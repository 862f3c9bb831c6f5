/*
 * Shows a titled error form whose single text item is picked from a fixed code-to-message table.
 * When run on its own thread, it waits two seconds and then hands the same code back to the
 * midlet's notifyErrorDone.
 */
import javax.microedition.lcdui.Form;

/**
 * ErrorNotifier -- displays Error based on error code
 */
class ErrorNotifier extends Form implements Runnable {
    VideoMIDlet midlet;
    private int errorCode;

    public ErrorNotifier(VideoMIDlet midlet, int errorCode) {
	super(Strings.ERROR);
	this.midlet = midlet;
	this.errorCode = errorCode;

	// Codes 0 to 6 select a fixed message, and codes 4 and 6 both show the GPRS settings text; any
	// other code is shown as its decimal number.
	if(errorCode == 0 ) {
	    super.append(Strings.STREAM_NOT_FOUND);
	} else if(errorCode == 1){
	    super.append(Strings.PLAYLIST_NOT_FOUND);
	} else if(errorCode == 2){
	    super.append(Strings.OUT_OF_MEMORY);
	} else if(errorCode == 3){
	    super.append(Strings.INVALID_STREAM);
	} else if(errorCode == 4){
	    super.append(Strings.ERROR_WITH_GPRS_SETTINGS);
	} else if(errorCode == 5){
	    super.append(Strings.PLAYLIST_ERROR);
	} else if(errorCode == 6){
	    super.append(Strings.ERROR_WITH_GPRS_SETTINGS);
	} else {
	    super.append(""+errorCode);
	}
    }

    /**
     * Meant for a separate thread so the two-second pause does not block the UI; an interrupt
     * skips the callback to the midlet.
     */
    public void run() {
	try {
	    Thread.sleep(2000);
	    midlet.notifyErrorDone(errorCode);
	} catch(InterruptedException e) {}
    }
}
