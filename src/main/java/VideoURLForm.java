import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

class VideoURLForm extends List implements CommandListener
{

  public VideoMIDlet midlet;
  private ChoiceGroup optionGroup;
  private Form optionsForm;
  private Command optionsCommand;
  private Command optionsDoneCommand;
  private Command playCommand;
  private Command exitCommand;
  Command backCommand;
  private boolean commandsEnabled = true;
  /**
   * Addresses of the nested playlists opened so far, in order. Empty while the permanent list is
   * showing.
   */
  private Vector playlistHistory;
  private PlParser parser;


  private Image videoIcon;
  private Image playlistIcon;

  private static final String[] optionNames = new String[] {"Tight memory", "Show frame rate"};
  /**
   * Default states by index in optionNames: tight memory on, frame rate off.
   */
  private static final boolean[] optionDefaults = new boolean[] { true, false };
  /**
   * Indices into optionGroup for getOption.
   */
  public static final int OPTION_TIGHT_MEMORY = 0;
  public static final int OPTION_SHOW_FPS = 1;

  VideoURLForm( VideoMIDlet m, String url )
  {
    super(Strings.INSERT_URL, List.IMPLICIT);

    midlet = m;

    try
    {
      videoIcon = Image.createImage("/Video_18x18.png");
      playlistIcon = Image.createImage("/Playlist_18x18.png");
    }
    catch (IOException e)
    {
    }

    playlistHistory = new Vector();

    playCommand = new Command(Strings.OPEN_PLAY, Command.OK, 1);
    this.addCommand(playCommand);
    exitCommand = new Command(Strings.EXIT, Command.EXIT, 1);
    this.addCommand(exitCommand);
    backCommand = new Command(Strings.BACK, Command.BACK, 1);
    optionsCommand = new Command(Strings.OPTIONS, Command.SCREEN, 2);
    this.addCommand(optionsCommand);

    this.setCommandListener(this);

    optionGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, optionNames, null);
    optionGroup.setSelectedFlags(optionDefaults);
    optionsForm = new Form(Strings.OPTIONS);
    optionsForm.append(optionGroup);
    optionsDoneCommand = new Command(Strings.BACK, Command.BACK, 1);
    optionsForm.addCommand(optionsDoneCommand);
    optionsForm.setCommandListener(this);

    parser = new PlParser(m);
    parser.parseList(this, "file://permanent.mvp");
  }

  /**
   * Offers Exit at the top level and Back inside a nested playlist. In MIDP, adding a command that
   * is already present does nothing, so repeated calls don't duplicate it.
   */
  public void playlistReady()
  {
    midlet.playlistReady();
    if (playlistHistory.size() == 0)
    {
      addCommand(exitCommand);
    }
    else
    {
      addCommand(backCommand);
    }
  }

  public void setMessage(String message)
  {
  }

  public void appendVideo(String url)
  {
    insert(size(), url, videoIcon);
  }

  public void appendPlaylist(String url)
  {
    insert(size(), url, playlistIcon);
  }

  public boolean getOption(int id)
  {
    return optionGroup.isSelected(id);
  }

  /**
   * A video entry is opened by the midlet with its address and shown title. Any other entry is
   * treated as a playlist that replaces the current items.
   */
  public void startVideoOrPlayList()
  {
    int selected = getSelectedIndex();
    if ( parser.isVideo( selected ) )
    {
      midlet.openUrl(parser.getUrl(selected), getString(selected));
    }
    else
    {
      // Show wait canvas -- parsing playlist.
      removeCommand(exitCommand);
      midlet.playlistWait();

      // Clear current items
      while (size() > 0)
      {
        delete(0);
      }

      // Parse new list.
      String url = parser.getUrl(selected);
      // While a nested list is shown, the last history entry is its address. Back removes it and
      // loads the entry before it.
      playlistHistory.addElement(url);

      // Recreate the parser so that previously allocated strings can be freed
      parser.release();
      System.gc();
      parser = new PlParser(midlet);

      parser.parseList(this, url);
    }
  }

  public void commandAction(Command command, Displayable disp)
  {
    // Check exit first
    if ( command == exitCommand )
    {
      midlet.onExitRequested();
      return;
    }

    // Options and its Back button switch between the options form and this list, and are handled
    // before the commandsEnabled check.
    if ( command == optionsCommand || command == optionsDoneCommand )
    {
      Display.getDisplay( midlet ).setCurrent( command == optionsCommand ? (Displayable) optionsForm : this );
      return;
    }

    if ( commandsEnabled )
    {
      if ( command == playCommand || command == List.SELECT_COMMAND)
      {
        // A non-empty pre-message for the selected entry is printed and shown on a StatsDisplay
        // instead of starting the entry.
        String preMsg = parser.getPreMessage( getSelectedIndex() );
        if ( preMsg.length() > 0)
        {
          System.out.println( preMsg );
          StatsDisplay sd = new StatsDisplay( midlet, preMsg );
          Display.getDisplay( midlet ).setCurrent( sd );
        }
        else
        {
          startVideoOrPlayList();
        }
      }

      if ( command == backCommand )
      {
        // Sets the stopped flag on the parser that is about to be replaced.
        parser.stopped = true;
        removeCommand(backCommand);

        // Show wait canvas -- loading playlist.
        midlet.playlistWait();

        // Remove last item.
        playlistHistory.removeElementAt(playlistHistory.size() - 1);

        // E.g. with history [A, B] while B is shown, B is removed and A is reloaded; with [A], the
        // permanent list is reloaded.
        String url = "file://permanent.mvp";
        if (playlistHistory.size() > 0)
        {
          url = (String) playlistHistory.lastElement();
        }

        // Clear current items
        while (size() > 0)
        {
          delete(0);
        }


        // Recreate the parser so that previously allocated strings can be freed
        parser.release();
        System.gc();
        parser = new PlParser(midlet);

        parser.parseList(this, url);
      }
    }
  }
}
