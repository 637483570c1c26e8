import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

// Reusable text input dialog
final class TextPrompt implements CommandListener {
	// User-entered text
    String input;
    
    // OK command button
    Command okCommand;
    
    // Cancel command button
    Command cancelCommand;
    
    // J2ME text input box
    TextBox textBox;
    
    // Flag: user confirmed
    boolean confirmed;
    
    // Flag: user cancelled
    boolean cancelled;

    // When false, the first command only arms the prompt
    private boolean needsInput;

    TextPrompt() {
        this("OK", "Cancel", true);
    }

    TextPrompt(String okLabel, String backLabel, boolean needsInput) {
        input = null;
        okCommand = new Command(okLabel, Command.OK, 1);
        cancelCommand = new Command(backLabel, Command.BACK, 2);
        confirmed = false;
        cancelled = false;
        this.needsInput = needsInput;
    }

    // Handle commands from text input box
    public final void commandAction(Command cmd, Displayable source) {
        if (cmd == okCommand) {
            // With needsInput false, the first OK or back press only arms the prompt; a second
            // press takes effect.
            if (!needsInput) {
                needsInput = true;
            }
            // Validate and accept input
            else {
                // Blank or all-space input is ignored, leaving the box open.
                String val = textBox.getString().trim();
                if (val != null && val.length() > 0) {
                    input = val;
                    confirmed = true;
                    Display.getDisplay(Main.instance).setCurrent(Main.canvas);
                }
            }
        }
        // Checked as a separate if, so an OK press cannot also cancel.
        if (cmd == cancelCommand) if (!needsInput) {
            needsInput = true;
        } else {
            cancelled = true;
            Display.getDisplay(Main.instance).setCurrent(Main.canvas);
        }
    }
}
