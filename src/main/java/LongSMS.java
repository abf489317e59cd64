import com.siemens.mp.NotAllowedException;
import com.siemens.mp.game.Light;
import com.siemens.mp.gsm.SMS;
import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class LongSMS extends MIDlet implements CommandListener
{

    private final Command shiftCommand = new Command("Shift text", Command.SCREEN, 0);
    private final Command newlineCommand = new Command("Line wrap", Command.SCREEN, 1);
    private final Command saveCommand = new Command("Save SMS", Command.SCREEN, 3);
    private final Command loadCommand = new Command("Load SMS", Command.SCREEN, 4);
    private final Command lightCommand = new Command("Light control", Command.SCREEN, 5);
    private final Command aboutCommand = new Command("Info & About", Command.SCREEN, 6);
    private final Command exitCommand = new Command("Exit", Command.EXIT, 10);
    private final Command sendCommand = new Command("> Send SMS <", Command.SCREEN, 2);
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    private final Command deleteCommand = new Command("Delete", Command.SCREEN, 2);
    private final Command okCommand = new Command("OK", Command.OK, 0);

    private TextBox2 eingabe;
    private TextBox numberWindow;
    private TextBox saveWindow;
    private Display display;
    private Form form;
    private StringItem text;
    private Alert alert;
    private List list;

    private boolean lightState = true;
    private String phoneNumber;
    private String fileName;
    private Vector messages;
  
    public LongSMS()
    {
        this.phoneNumber = "+491";
        this.fileName = "sms.txt";
        display = Display.getDisplay(this);
    }

    /**
     * Controls submenus and operation modes.
     * 
     * @param c an event of this MIDlet's commands
     * @param d a displayable object which sents the event
     */
    public void commandAction(Command c, Displayable d)
    {
        if (c == newlineCommand)
        {
            eingabe.insert("\n", eingabe.getCaretPosition());
        }

        if (c == aboutCommand)
        {
            form = new Form("About...");
            text = new StringItem("SMS Extension v0.2", "(c) 2004 by\nJan Muster\n\n");
            form.append(text);
            text = new StringItem("Function", "You can write and send long SMS (up to 1024 characters).Top-right indicator shows number of messages (x) and used characters y.");
            form.append(text);
            text = new StringItem("How it works", "Write your text as usual. The midlet can only show 256 characters at one time. If you want to scroll, move your cursor to beginning or end of text and choose shift text option.");
            form.append(text);
            text = new StringItem("How sending long SMS", "Messages greater than 160 chars are divided into several SMS (each with 156 chars) and marked with 'x/y' for better recognition.");
            form.append(text);
            text = new StringItem("What comes next", "In next versions the midlet will have phonebook, graphical interface and a counter for all sent messages.");
            form.append(text);
            text = new StringItem("Contact", "Feel free to contact me: contact@mail.example");
            form.append(text);
            form.addCommand(okCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
        }
        
        if (c == shiftCommand)
        {
            int cp = eingabe.getCaretPosition();
            // Caret at 0 pulls hidden earlier text into view; caret within 5 of the end pulls
            // hidden later text in; any other caret position does nothing.
            if (cp == 0) eingabe.shiftLeft();
            else if (cp >= (eingabe.size() - 5)) eingabe.shiftRight();
        }
        if (c == exitCommand)
        {
            destroyApp(true);
        }

        if (c == lightCommand)
        {
            changeLight();
        }

        // Any command from the About, Error or sending form returns to the editor, so OK needs no
        // separate check.
        if (d == form)
        {
            display.setCurrent(eingabe);
        }
        
        if (d == eingabe)
        {
            if (c == sendCommand)
            {
                // Uses the full text across hidden parts, not just the visible box, so an empty
                // visible box with hidden text still sends.
                if (eingabe.getText().length() > 0)
                {
                    // The number box starts with the last number used, kept across sends in
                    // phoneNumber; 20 characters at most.
                    numberWindow = new TextBox("Send To", phoneNumber, 20, TextField.PHONENUMBER);
                    numberWindow.addCommand(sendCommand);
                    numberWindow.addCommand(backCommand);
                    numberWindow.setCommandListener(this);
                    display.setCurrent(numberWindow);
                }
                else
                {
                    alert = new Alert("No way! ;-)");
                    alert.setString("I won't send an empty message.");
                    display.setCurrent(alert);
                }
            }
            if (c == saveCommand)
            {
                eingabe.setTitle("Saving SMS...");
               if (!saveSMS())
                {
                    alert = new Alert("Error while saving!");
                    display.setCurrent(alert);
                }
            }
            if (c == loadCommand)
            {
                smsList();
            }
        }
        if (d == numberWindow)
        {
            if (c == sendCommand)
            {
                // Reads the full text again at send time rather than keeping a copy from when the
                // number box opened.
                sendSMS(eingabe.getText());
            }                
            if (c == backCommand)
            {
                display.setCurrent(eingabe);
            }
        }
        
        if (d == list)
        {
            if (c == List.SELECT_COMMAND)
            {
                list.setTitle("Loading SMS...");
                // Index maps directly into messages because the list rows are appended in vector
                // order in smsList.
                loadSMS(list.getSelectedIndex());
                display.setCurrent(eingabe);
            }
            if (c == backCommand) display.setCurrent(eingabe);
            if (c == deleteCommand)
            {
                list.setTitle("Deleting...");
                // The index is into the messages vector loaded by the last smsList call; smsList
                // reloads the file afterwards so list and vector match again.
                deleteSMS(list.getSelectedIndex());
                smsList();
            }
                
        }
    }
    
    /**
     * Creates and starts up the first GUI instance.
     * 
     */
    public void startApp()
    {
        Light.setLightOn();
        // Visible box holds 256 characters at most; TextBox2 keeps the rest hidden, so the title
        // is replaced within a second by the timer.
        eingabe = new TextBox2("SMS         (1) 000", "", 256, TextField.ANY);
        eingabe.addCommand(shiftCommand);
        eingabe.addCommand(newlineCommand);
        eingabe.addCommand(sendCommand);
        eingabe.addCommand(saveCommand);
        eingabe.addCommand(loadCommand);
        eingabe.addCommand(lightCommand);
        eingabe.addCommand(aboutCommand);
        eingabe.addCommand(exitCommand);
        eingabe.setCommandListener(this);
        display.setCurrent(eingabe);
    }

    /**
     * Can't pause this MIDlet.
     * 
     */
    public void pauseApp()
    {
    }

    /**
     * Destroys and quits MIDlet.
     * 
     */
    public void destroyApp(boolean unconditional)
    {
        display.setCurrent(null);
        // Stops the once-a-second title timer; without it the timer thread outlives the editor.
        eingabe.cancel();
        notifyDestroyed();
    }
    
    /**
     * Shows a list of the saved messages to load or delete one of them.
     * 
     */
    private void smsList()
    {
        // On failure the error form is shown instead; its OK returns to the editor.
        if (!loadFileList())
        {
            form = new Form("Error");
            StringItem si = new StringItem("Loading error", "An error occured while loading list of SMS.");
            form.append(si);
            form.addCommand(okCommand);
            form.setCommandListener(this);
            display.setCurrent(form);
            return;            
        }
        list = new List("Choose message", List.IMPLICIT);
        list.addCommand(backCommand);
        list.addCommand(deleteCommand);
        list.setCommandListener(this);
        for (int i = 0; i < messages.size(); i++)
        {
            String s = messages.elementAt(i).toString();
            // Rows show at most the first 30 characters of each message.
            list.append(s.substring(0, Math.min(30, s.length())), null);
        }
        display.setCurrent(list);
    }

    /**
     * Sends a long SMS. SMS have to have at standard size of 160 characters,
     * long ones have a smaller space for "x/y" display and their characters.
     * At most 7 messages are sent.
     * 
     */
    private void sendSMS(String s)
    {
        int conSmsLength = 156;
        
//      sending SMS, implemented with a loop to create the multiple messages
       
        form = new Form("SMS");
        text = new StringItem("", "Sending messages...");
        form.append(text);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
        
        phoneNumber = numberWindow.getString();
        int iTextLength = eingabe.getText().length();
        int smsCount; // wie viele sms sollen verschickt werden
        String[] thisSMS; // diese sms sollen aus diesem string versendet werden
        // Up to 160 characters go as one untagged message; only longer text is split into
        // 156-character parts.
        if (iTextLength < 161)
        {
            smsCount = 1;
            thisSMS = new String[1];
            thisSMS[0] = eingabe.getText();
        }
        else
        {
            // Rounds up, e.g. 400 characters: 400 / 156 = 2, remainder 88, so 3 parts of 156, 156
            // and 88.
            smsCount = iTextLength / conSmsLength;
            if ((iTextLength % conSmsLength) != 0) smsCount++;
            thisSMS = new String[smsCount];
            for (int i = 0; i < smsCount; i++)
            {
                // The "x/y " tag is 4 characters while both numbers are single digits, making 160
                // in all for a full 156-character part.
                thisSMS[i] = String.valueOf(i + 1) + "/" + String.valueOf(smsCount) + " "; // 4 characters to tag message
                if ((i + 1) == smsCount)
                {
                    // The last part takes whatever remains, which may be shorter than 156.
                    thisSMS[i] += eingabe.getText().substring(conSmsLength * i, iTextLength);
                }
                else
                {
                    thisSMS[i] += eingabe.getText().substring(conSmsLength * i, conSmsLength * (i + 1));                
                }
            }           
        }
       
        // try to send smsText, single and multi-part messages
        int fehlerCode = 0; // return code of messages sending, 0 = successful sent
        // Only the first 7 parts are sent; any further parts are dropped, but tags still show the
        // full count, e.g. "8/9" is never sent.
        if (smsCount > 7) smsCount = 7; // at most 7 messages
         
        for (int i = 0; i < smsCount; i++)
        {
            form.setTitle("Sending SMS " + String.valueOf(i + 1) + "/" + String.valueOf(smsCount) + "...");
            try
            {
                SMS.send(phoneNumber, thisSMS[i]);
            }
            catch (IOException e)
            {
                // A failure does not stop the loop; later parts are still tried and the last
                // failing one decides the code.
                fehlerCode = 1;
            }
            catch (NotAllowedException e)
            {
                fehlerCode = 2;
            }
        }
        String temp = "Message";
        if (smsCount > 1) temp += "s";
        switch (fehlerCode)
        {
            // The reported result covers all parts at once; a mix of sent and failed parts shows
            // only the last error.
            case 0: text.setText(temp + " sent"); break;
            case 1: text.setText(temp + " not sent"); break;
            case 2: text.setText("Invalid phone number"); break;
        }
    }
    
    /**
     * For the display light.
     */
    private void changeLight()
    {
        // lightState starts true because startApp switches the light on.
        if (lightState) Light.setLightOff();
        else Light.setLightOn();
        lightState = !lightState;
    }
    
    /**
     * Adds current SMS text to message vector.
     * 
     * @return true  if successful and false if not
     */
    private boolean saveSMS()
    {
        // Reloads the file first so the new message is appended to what is stored, not to a stale
        // vector; a file that can't be read is left as it is.
        if (!loadFileList()) return false;
        // A text containing '|' will split into several messages on the next load, since '|' is
        // the record delimiter.
        messages.addElement(eingabe.getText());
        return saveFileList();
    }
    
    /**
     * Puts the selected message into the text box, with its last 240
     * characters visible, and updates the indicator in the title.
     * 
     * @param i select index number from list (or index number in Vector-array)
     */
    private void loadSMS(int i)
    {
        String s = messages.elementAt(i).toString();
        if (s.length() > 240)
        {
            // Loads with the last 240 characters visible, leaving room under the 256 limit; the
            // earlier text goes into the hidden part before the box.
            eingabe.setPart(0, s.substring(0, s.length() - 240));
            eingabe.setPart(1, s.substring(s.length() -240, s.length()));
        }
        else
        {
            eingabe.setPart(0, "");
            eingabe.setPart(1, s);
        }
        // Clears the hidden part after the box so text from the previous message is not appended.
        eingabe.setPart(2, "");      
        // Refreshes the title count at once instead of waiting for the next timer tick.
        eingabe.titleRun();
    }

    /**
     * Deletes message at index number i. List is saved again to file.
     * 
     * @param i  index number to be deleted
     */
    private void deleteSMS(int i)
    {
        // An empty list has no selected index.
        if (i < 0) return;
        messages.removeElementAt(i);
        saveFileList();
    }
    
    /**
     * Saves the vector "messages" to file.
     * 
     * @return  true on success and false if error occured
     */    
    private boolean saveFileList()
    {
        boolean success = true;
        int fp = 0;
        try
        {
            File file1 = new File();
            // Deletes any old file first so a shorter list does not leave old bytes at the end.
            if (File.exists(fileName) >= 0) File.delete(fileName);
            fp = file1.open(fileName);
            for (int i = 0; i < messages.size(); i++)
                {
                String temp = messages.elementAt(i).toString() + "|";
                // Writes temp.length() bytes, which matches getBytes() only while each character
                // encodes as one byte.
                file1.write(fp, temp.getBytes(), 0, temp.length());
                }
            file1.close(fp);
        }
        catch (IOException ioE)
        {
            System.out.println("Exception caught:" + ioE.getMessage());
            success = false;
        }
        return success;
    }

    /**
     * Loads from file vector "messages". All messages are delimeted by | at
     * the end of each message from an array.
     * 
     * @return  true on success and false if error occured
     */    
    private boolean loadFileList()
    {
        boolean success = true;
        int fp = 0;
        messages = new Vector();
        try
        {
            File file1 = new File();
            fp = file1.open(fileName);
            int lastPos = 0;
            int fileLength = file1.length(fp);
            byte[] bp = new byte[fileLength];
            file1.read(fp, bp, 0, fileLength);
            file1.close(fp);
            for (int i = 0; i < fileLength; i++)
            {
                if (bp[i] == '|')
                {
                    // Each '|' closes one message; bytes after the last '|' are ignored, and an
                    // empty file yields an empty list.
                    byte[] bt = new byte[i - lastPos];
                    System.arraycopy(bp, lastPos, bt, 0, i - lastPos);
                    messages.addElement(new String(bt));
                    lastPos = i + 1;
                }
            }
        }
        catch (IOException ioE)
        {
            System.out.println("Exception caught:" + ioE.getMessage());
            success = false;
        }
        return success;
    }    
}
