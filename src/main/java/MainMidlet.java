/*
 * Runs the app's start and exit. On the first start it launches the splash animation on its own
 * thread and shows it. The invite form's Invite and Cancel commands copy the typed name and
 * message into playerName and inviteText, where AssetLoader reads them when it sends an invite. On
 * exit it cancels the game screen's timer.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet
        implements CommandListener {
    public SplashCanvas splash;
    public Display display;
    public GameScreen gameScreen;
    public Command inviteCommand, cancelCommand;
    public TextField nameField;
    public TextField inviteField;
    public Form inviteForm;
    public String playerName;
    public String inviteText;
    public boolean firstStart = true;

    public MainMidlet() {
        this.display = Display.getDisplay(this);
        this.inviteCommand = new Command("Invite", Command.OK, 1);
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        this.nameField = new TextField("Your name", "", 32, TextField.ANY);
        this.inviteField = new TextField("Message", "", 160, TextField.ANY);
        this.inviteForm = new Form("Invite");
        this.inviteForm.append(this.nameField);
        this.inviteForm.append(this.inviteField);
        this.inviteForm.addCommand(this.inviteCommand);
        this.inviteForm.addCommand(this.cancelCommand);
        this.inviteForm.setCommandListener(this);
        this.splash = new SplashCanvas(this);
    }

    /**
     * The platform calls startApp again each time the app resumes after pauseApp, so firstStart
     * keeps the splash thread from being started a second time.
     */
    public final void startApp() throws MIDletStateChangeException {
        if (this.firstStart) {
            this.firstStart = false;
            this.splash.thread = new Thread(this.splash);
            this.splash.thread.start();
            this.display.setCurrent(this.splash);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        try {
            // gameScreen stays null until the splash thread builds it, so exiting during the
            // splash throws here and the catch ignores it.
            this.gameScreen.timer.cancel();
        } catch (Exception e) {
        }
        System.gc();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.inviteCommand) {
            this.playerName = this.nameField.getString();
            this.inviteText = this.inviteField.getString();
            // A name that is empty or only spaces leaves the form on screen; the invite text may
            // be empty.
            if (!this.playerName.trim().equals("")) {
                // 70 is the stage value that AssetLoader treats as sending the invite.
                this.gameScreen.switchScreen(70);
                this.display.setCurrent(this.gameScreen);
            }
        } else if (command == this.cancelCommand) {
            this.display.setCurrent(this.gameScreen);
        }
    }
}
