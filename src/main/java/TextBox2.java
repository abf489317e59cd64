import java.util.Timer;

import javax.microedition.lcdui.TextBox;

/**
 * TextBox2 supports message shifting and TextBoxTimer. It can handle up to 1024
 * characters instead of the max length of 256 characters.
 * 
 */
public class TextBox2 extends TextBox
{
    private Timer t;
    private TextBoxTimer tt;
    
    public TextBox2(String titel, String text, int length, int constraints)
    {
        super(titel, text, length, constraints);
        tt = new TextBoxTimer(this);
        t = new Timer();
        t.schedule(tt, 0, 1000);
    }

    /**
     * Returns hidden earlier text, the visible text and hidden later text joined, up to 1024
     * characters.
     */
    public String getText() { return tt.getText(); }
    public String getPart(int index) { return tt.getPart(index); }
    public void setPart(int index, String s) { tt.setPart(index, s); }
    public void cancel() { t.cancel(); }
    public void shiftLeft() { tt.shiftLeft(); }
    public void shiftRight() { tt.shiftRight(); }
    
    /**
     * Runs the timer task on the caller's thread to refresh the title without waiting.
     */
    public void titleRun() { tt.run(); }

}
