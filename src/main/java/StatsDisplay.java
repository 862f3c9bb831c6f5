/*
 * Builds a form holding either decoding statistics with a single Back command, or a free message
 * with OK and Cancel commands. The form is its own command listener: Back or Cancel returns to the
 * URL form, and OK calls showFormAndStart.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * StatsDisplay -- displays decoding stats or a message as a form
 */
class StatsDisplay extends Form implements CommandListener {
    VideoMIDlet midlet;
    private Command primaryCommand;
    private Command secondaryCommand;

    public StatsDisplay(VideoMIDlet midlet, int fps, int decodingTime,
                        int drawingTime, int bw) {
        super("decoding stats");
        this.midlet = midlet;
        super.append("fps " + fps + "\n" + "decoding time " + decodingTime +
                     "\n" + "drawing time " + drawingTime + "\n" + "bw " + bw);

        secondaryCommand = new Command(Strings.BACK, Command.BACK, 1);
        super.addCommand(secondaryCommand);

        setCommandListener(this);
    }

    public StatsDisplay(VideoMIDlet midlet, String message) {
        super("");
        this.midlet = midlet;
        super.append(message);

        primaryCommand = new Command(Strings.OK, Command.ITEM, 0);
        secondaryCommand = new Command(Strings.CANCEL, Command.BACK, 1);
        super.addCommand(primaryCommand);
        super.addCommand(secondaryCommand);

        setCommandListener(this);
    }

    /**
     * Only the message constructor sets primaryCommand, so in the stats form only the Back branch
     * can fire.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == secondaryCommand) {
            midlet.showUrlForm();
        } else if (c == primaryCommand) {
            midlet.showFormAndStart();
        }
    }
}
