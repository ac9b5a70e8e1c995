/*
 * Edits a string in a TextBox and lets pickers insert extra text at the caret. Attach opens the
 * template picker with this box as the callback, and Browse opens the smiley picker. Both first
 * store the current screen, which onParser or onTextSelected restores before inserting. Every
 * command ends by showing the main canvas, and each insert is cut to the room left under the
 * maximum size.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Text entry screen. OK passes the text and Cancel passes null to the TextInputListener. Attach and
 * Browse commands are added only when requested.
 */
public class InputTextBox extends TextBox implements CommandListener, ParserCallback {

    private int maxLength = 0;

    private boolean browsable;

    private boolean attachable;

    private BaseScreen returnScreen;

    private Command okCommand;

    private Command cancelCommand;

    private Command attachCommand;

    private Command browseCommand;

    private AppController2 controller;

    private TextInputListener listener;

    /**
     * Template picker callback, ignored unless Attach was enabled. With a null result the stored
     * screen is still restored and nothing is inserted.
     */
    public void onParser(AppController info) {
        if (this.attachable) {
            this.controller.setCurrentScreen(this.returnScreen);
            this.controller.restoreScreen();
            if (info != null) {
                insertAtCaret(info.text);
            }
        }
    }

    /**
     * Unlike onParser, this runs whether or not Browse was enabled, and it inserts only non-null
     * text.
     */
    public void onTextSelected(String data) {
        this.controller.setCurrentScreen(this.returnScreen);
        this.controller.restoreScreen();
        if (data != null) {
            insertAtCaret(data);
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand) {
            if (this.listener != null) {
                this.listener.onTextEntered(this.getString());
            }
        } else if (command == this.cancelCommand) {

            if (this.listener != null) {
                this.listener.onTextEntered(null);
            }
        } else if (command == attachCommand && this.attachable) {
            // The screen is stored before the picker replaces it, so the callback can return to
            // it.
            this.returnScreen = this.controller.getCurrentScreen();
            this.controller.openTemplatePicker(2, this);
        } else if (command == browseCommand) {
            this.returnScreen = this.controller.getCurrentScreen();
            this.controller.openSmileyPicker(1);
        }
        // Runs after every command, matched or not, so OK, Cancel and both pickers are all
        // followed by the main canvas being shown.
        this.controller.showMainCanvas();
    }

    public InputTextBox(String title, String text, int maxSize, int constraints, 
            AppController2 controller, TextInputItem item, TextInputListener listener,
            boolean attachable, String currentHost, String sender, boolean browsable) {
        super(title, text, maxSize, constraints);
        this.controller = controller;

        this.listener = listener;

        // Empties the box, then inserts the given text at the caret instead of keeping the copy
        // set by the super constructor.
        if (text != null) {
            this.setString("");
            this.insert(text, this.getCaretPosition());
        }

        String labelOk = SystemInfo.getString((short) 60);
        String labelCancel = SystemInfo.getString((short) 14);
        this.okCommand = new Command(labelOk, Command.OK, 1);
        this.cancelCommand = new Command(labelCancel, Command.CANCEL, 1);
        this.addCommand(this.okCommand);
        this.addCommand(this.cancelCommand);
        // insertAtCaret uses this limit together with the current size to cut picked text.
        this.maxLength = maxSize;

        this.attachable = attachable;
        this.browsable = browsable;
        // Attach and Browse exist only when requested. An absent one stays null and can never
        // match the command being handled.
        if (this.attachable) {
            String attachLabel = SystemInfo.getString((short) 92);
            this.attachCommand = new Command(attachLabel, Command.SCREEN, 1);
            this.addCommand(this.attachCommand);
        }

        if (this.browsable) {
            String browseLabel = SystemInfo.getString((short) 19);
            this.browseCommand = new Command(browseLabel, Command.SCREEN, 1);
            this.addCommand(this.browseCommand);
        }
        this.setCommandListener(this);
    }

    /**
     * Only the inserted text is cut, keeping as many of its first characters as the box has room
     * for: 300 characters into an empty box with maxLength 256 keep 256, into one holding 100
     * characters 156. data must be non-null.
     */
    private void insertAtCaret(String data) {
        String toInsert = data;
        if (data.length() > this.maxLength - this.size()) {
            toInsert = data.substring(0, this.maxLength - this.size());
        }
        this.insert(toInsert, this.getCaretPosition());
    }
}
