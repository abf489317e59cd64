/*
 * Keeps a long message in three parts: hidden text before the box, the box's own string, and
 * hidden text after it, so text up to 1024 characters can be edited through a smaller box. A timer
 * calls run every second. It writes the SMS count and a character count into the title, then moves
 * text between the parts when the box grows past 250 or falls below 64 characters. The shift
 * methods move the visible window by 118 characters, and getText and the part accessors read or
 * set the three parts. Methods touching the parts are synchronized, so the timer thread and
 * command handlers don't interleave.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.TextBox;

/**
 * TextBoxTimer shows the number of SMS messages which will be sent (different
 * sizes of maximum characters per message). Each second the number of messages
 * and of characters is shown in the title, and the visible part of the text
 * is shifted as needed.
 * 
 */
public class TextBoxTimer extends TimerTask
{
    private TextBox xbox;
    private String original;
    private String previous;
    private String content;
    private String next;
    private String temp;
    
    /**
     * Cap on previous, box and next together.
     */
    private static final int maxChar = 1024;
    private static final int conSmsLength = 156;
    
    public TextBoxTimer(TextBox box)
    {
        xbox = box;
        original = xbox.getTitle();
        previous = "";
        next = "";
    }
    
    public synchronized void run()
    {
        int textSize = getText().length();
        
        // Up to 160 characters fit one SMS; longer text is split into 156-character parts, e.g.
        // 400 characters give 400/156 = 2 remainder 88, so 3.
        int smsCount;
        if (textSize <= 160) smsCount = 1;
        else
        {
            smsCount = textSize / conSmsLength;
            if ((textSize % conSmsLength) != 0) smsCount++;
        }

        // count all characters
        
        String charCount = String.valueOf(textSize / 100);
        // Builds the count digit by digit with leading zeros: 57 gives "0","5","7", so "057"; 1024
        // gives "10","2","4", so "1024".
        textSize -= (textSize / 100) * 100;
        charCount += String.valueOf(textSize / 10);
        textSize -= (textSize / 10) * 10;
        charCount += String.valueOf(textSize);
        
        xbox.setTitle("SMS          (" + String.valueOf(smsCount) + ") " + charCount);
        // shifting
        content = xbox.getString();
        int cp = xbox.getCaretPosition();
        // Over 250 characters, text is split at the caret; under 64, hidden text before the box is
        // pulled back in.
        if (xbox.size() > 250) reduceString(cp);
        if (xbox.size() < 64) enlargeString(xbox.size());
    }
      
    /**
     * Moves everything before the caret into previous and everything after it into next, then
     * shows up to the last 128 characters of previous. E.g. empty previous, 251 characters, caret
     * 200: the box gets characters 72 to 199, previous keeps 0 to 71, next gets 200 to 250.
     */
    private void reduceString(int cursorPos)
    {
        previous += content.substring(0, cursorPos);
        next = content.substring(cursorPos, content.length()) + next;
        
        final int visibleSize = 128; // visible size of textbox
        
        if (previous.length() >= visibleSize)
        {
            xbox.setString(previous.substring(previous.length() - visibleSize, previous.length()));
            previous = previous.substring(0, previous.length() - visibleSize);
        }
        else
        {
            xbox.setString(previous);
            previous = "";           
        }
        
        int pAndX = previous.length() + xbox.size();
        // Keeps previous, box and next within 1024 characters together, first by cutting next,
        // then the box end and, where previous alone is over, the end of previous.
        if (pAndX > maxChar)
        {
            next = "";
            if (previous.length() > maxChar) previous = previous.substring(0, maxChar);
            int i = maxChar - previous.length();
            xbox.setString(xbox.getString().substring(0, i));
        }
        else
        {
            if ((pAndX + next.length()) > maxChar)
            {
                next = next.substring(0, maxChar - pAndX);
            }
        }
    }
    
    /**
     * Refills the box toward 128 characters from the end of previous; at 50 characters it prepends
     * the last 78 of previous, or all of previous if that is shorter.
     */
    private void enlargeString(int size)
    {
        if (previous.length() == 0) return;
       
        final int sizeDifference = 128 - size; // size difference between visible and current
        
        if (previous.length() >= sizeDifference)
        {
            xbox.setString(previous.substring(previous.length() - sizeDifference, previous.length()) + xbox.getString());
            previous = previous.substring(0, previous.length() - sizeDifference);
        }
        else
        {
            xbox.setString(previous + xbox.getString());
            previous = "";           
        }
    }
    
    /**
     * Moves the window back: previous loses up to 118 characters at its end, the box shows the
     * next 128 characters of the whole text, and the rest goes to next. E.g. previous 300, box
     * 128, next 0: previous keeps 182, the box shows 182 to 309, next gets 310 to 427.
     */
    public synchronized void shiftLeft()
    {
        int ppos = previous.length();
        String temp = previous + xbox.getString() + next;
        if (ppos == 0) return;
        previous = previous.substring(0, Math.max(ppos - 118, 0));
        ppos = previous.length();
        int xboxi = Math.min(ppos + 128, temp.length());
        xbox.setString(temp.substring(ppos, xboxi));
        next = temp.substring(xboxi, temp.length());
    }

    /**
     * Mirror of shiftLeft: drops up to 118 characters from the start of next and shows the 128
     * characters ending where next now begins.
     */
    public synchronized void shiftRight()
    {
        System.out.println("*1 previous: " + previous);
        System.out.println("this: " + xbox.getString());
        System.out.println("next: " + next);
        int ppos = next.length();
        String temp = previous + xbox.getString() + next;
        if (ppos == 0) return;
        next = next.substring(Math.min(118, ppos), ppos);
        ppos = temp.length() - next.length();
        int xboxi = Math.max(ppos - 128, 0);
        xbox.setString(temp.substring(xboxi, ppos));
        previous = temp.substring(0, xboxi);
        System.out.println("*2 previous: " + previous);
        System.out.println("this: " + xbox.getString());
        System.out.println("next: " + next);
    }
    
    public synchronized String getText()
    {
        return previous + xbox.getString() + next;
    }
    
    public synchronized String getPart(int index)
    {
        if (index == 0) return previous;
        else if (index == 1) return xbox.getString();
        else if (index == 2) return next;
        else return "";
    }
    
    /**
     * Indexes other than 0, 1 and 2 are ignored; part 1 replaces the box string.
     */
    public synchronized void setPart(int index, String s)
    {
        if (index == 0) previous = s;
        if (index == 1) xbox.setString(s);
        if (index == 2) next = s;
    }
    
}
