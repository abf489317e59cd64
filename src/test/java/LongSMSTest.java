/*
 * JUnit tests that start the LongSMS MIDlet in MicroEmulator's headless host before each test and
 * stop it after, with standard output captured so the printed SMS and light lines can be checked.
 * Each test drives the MIDlet through fire, which runs a command by its label, and through direct
 * edits of the editor TextBox. The MIDlet changes screens and titles on its own threads, so each
 * test polls with waitFor instead of reading the screen at once. Titles follow the form "SMS" plus
 * spaces, a message count in parentheses and a character count, e.g. "(1) 011" for the 11
 * characters of "Hello world". sms.txt stores drafts, each followed by "|".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the MIDlet LongSMS in MicroEmulator's headless host, fires its commands through the
 * host's dispatch and reads the results from the screens, sms.txt and the SMS stand-in's outbox.
 * Runs in target/, where sms.txt lands.
 */
public class LongSMSTest
{
    /** No stretch of it repeats, so every cut of it can be told apart. */
    private static final String TEXT = IntStream.range(0, 400).mapToObj(i -> i + ",").collect(Collectors.joining());
    /**
     * Relative, so it resolves in the working directory, which is where the stub file system opens
     * names too.
     */
    private static final File SMS_FILE = new File("sms.txt");

    /**
     * Collects every printed line: outbox entries from the SMS stub and the light states. JUnit
     * builds a new instance per test, so each test starts with an empty buffer.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The MIDlet's main editor; tests compare the current screen with it by identity to know a
     * dialog has closed.
     */
    private TextBox editor;

    @Before
    public void start() throws Exception
    {
        // A directory is only deleted when empty, so the x made by the last test must go before
        // sms.txt itself.
        new File(SMS_FILE, "x").delete();
        SMS_FILE.delete();
        // Set before the MIDlet starts so that lines printed at startup, such as the first light
        // state, are captured too.
        System.setOut(new PrintStream(out, true));
        Headless.main(new String[] {"LongSMS"});
        // A fresh editor holds no text, so it shows one message and a count of 000.
        editor = (TextBox) waitFor(d -> d.getTitle().equals("SMS          (1) 000"));
    }

    @After
    public void stop() throws Exception
    {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        // The host ends the MIDlet's threads in a thread of its own, which must not reach the next
        // test's MIDlet; waits up to five seconds for it.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            // Returns once no thread of that name is alive; after five seconds it gives up without
            // failing.
            if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MIDletThreadsTerminator"))) return;
        }
    }

    /** Fires the command with this label on the current screen, as the phone's menu does. */
    private static void fire(String label)
    {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Only commands attached to the current screen's UI are searched, so a label must be
        // visible on that screen.
        for (Object ui : access.getCurrentUI().getCommandsUI())
        {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label))
            {
                access.commandAction(c, access.getCurrent());
                return;
            }
        }
        // Reached only when no command on the screen has the label.
        fail("no command " + label + " on " + access.getCurrent().getTitle());
    }

    /** Waits up to five seconds for the current screen to meet the condition, and returns it. */
    private static Displayable waitFor(Predicate<Displayable> condition) throws InterruptedException
    {
        Displayable d = null;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            // Null until the MIDlet has set its first screen, hence the null check.
            d = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (d != null && condition.test(d)) return d;
        }
        // Names the last screen seen, which shows where the MIDlet stopped.
        throw new AssertionError("timed out on screen " + (d == null ? null : d.getTitle()));
    }

    @Test
    public void indicatorCountsMessagesAndCharacters() throws Exception
    {
        editor.setString("Hello world");
        waitFor(d -> d.getTitle().equals("SMS          (1) 011"));
        // 251 characters exceed the editor's 128, so the MIDlet trims the view; the test waits for
        // that trim.
        editor.setString(TEXT.substring(0, 251));
        waitFor(d -> editor.size() == 128);
        // Appending 104 more gives 355 characters, counted as 3 messages.
        editor.insert(TEXT.substring(251, 355), editor.size());
        waitFor(d -> d.getTitle().equals("SMS          (3) 355"));

        // Typing on at the end of a full 1024 keeps the first 1024, and the count goes on.
        Files.writeString(SMS_FILE.toPath(), TEXT.substring(0, 1024) + "|");
        fire("Load SMS");
        // SELECT_COMMAND on the list loads the selected draft, here the only one.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, waitFor(d -> d instanceof List));
        waitFor(d -> d == editor);
        editor.insert("x".repeat(11), editor.size());
        // After 11 extra characters the x's are gone and the view holds the last 117 of the 1024
        // kept characters.
        waitFor(d -> editor.getString().equals(TEXT.substring(907, 1024)));
        editor.insert("x".repeat(134), editor.size());
        // After 134 more, the view is back to the last 128 characters and the count stays at 1024
        // in 7 messages.
        waitFor(d -> editor.getString().equals(TEXT.substring(896, 1024)) && d.getTitle().equals("SMS          (7) 1024"));
    }

    @Test
    public void sendSplitsLongTextIntoTaggedParts() throws Exception
    {
        fire("> Send SMS <");
        // An empty editor is refused with an alert before any number is asked for.
        assertEquals("I won't send an empty message.", ((Alert) waitFor(d -> d instanceof Alert)).getString());
        fire("OK");
        waitFor(d -> d == editor);

        editor.setString("Hi there");
        fire("> Send SMS <");
        TextBox number = (TextBox) waitFor(d -> d.getTitle().equals("Send To"));
        // The number box starts with this prefix.
        assertEquals("+491", number.getString());
        number.setString("+4915112345");
        fire("> Send SMS <");
        assertEquals("Message sent", ((StringItem) ((Form) waitFor(d -> d instanceof Form)).get(0)).getText());
        // The SMS stub prints each sent message as "SMS to <number>: <text>".
        assertTrue(out.toString().contains("SMS to +4915112345: Hi there\n"));
        fire("OK");
        waitFor(d -> d == editor);

        Files.writeString(SMS_FILE.toPath(), TEXT.substring(0, 400) + "|");
        fire("Load SMS");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, waitFor(d -> d instanceof List));
        waitFor(d -> d == editor);
        fire("> Send SMS <");
        // The number from the previous send is kept.
        assertEquals("+4915112345", ((TextBox) waitFor(d -> d.getTitle().equals("Send To"))).getString());
        fire("> Send SMS <");
        assertEquals("Messages sent", ((StringItem) ((Form) waitFor(d -> d instanceof Form)).get(0)).getText());
        String outbox = out.toString();
        // 400 characters split into 156 + 156 + 88, each part prefixed with its index and total.
        assertTrue(outbox.contains("SMS to +4915112345: 1/3 " + TEXT.substring(0, 156) + "\n"));
        assertTrue(outbox.contains("SMS to +4915112345: 2/3 " + TEXT.substring(156, 312) + "\n"));
        assertTrue(outbox.contains("SMS to +4915112345: 3/3 " + TEXT.substring(312, 400) + "\n"));

        fire("OK");
        waitFor(d -> d == editor);
        fire("> Send SMS <");
        ((TextBox) waitFor(d -> d.getTitle().equals("Send To"))).setString("");
        fire("> Send SMS <");
        // The stub accepts only digits with an optional leading plus, so an empty number throws
        // NotAllowedException, shown as this message.
        assertEquals("Invalid phone number", ((StringItem) ((Form) waitFor(d -> d instanceof Form)).get(0)).getText());
    }

    @Test
    public void shiftTextBringsHiddenEarlierTextBack() throws Exception
    {
        editor.setString(TEXT.substring(0, 251));
        waitFor(d -> editor.size() == 128);
        // The view keeps the end: 251 - 128 = 123, so characters 123 to 251.
        assertEquals(TEXT.substring(123, 251), editor.getString());
        waitFor(d -> d.getTitle().equals("SMS          (2) 251"));

        J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object button : DeviceFactory.getDevice().getButtons())
        {
            if (((J2SEButton) button).getName().equals("LEFT"))
            {
                // Keys go through the input method as a keypad press would, moving the caret left
                // until it reaches 0.
                while (editor.getCaretPosition() > 0)
                {
                    keys.buttonPressed((J2SEButton) button, '\0');
                    keys.buttonReleased((J2SEButton) button, '\0');
                }
            }
        }
        fire("Shift text");
        // With the caret at the start, the window moves back toward the earlier text, yet the
        // title still counts all 251 characters.
        assertEquals(TEXT.substring(5, 133), editor.getString());
        waitFor(d -> d.getTitle().equals("SMS          (2) 251"));
    }

    @Test
    public void lineWrapInsertsNewlineAtCaret() throws Exception
    {
        editor.setString("ab");
        fire("Line wrap");
        // The newline lands at the caret, which setString leaves after "ab".
        assertEquals("ab\n", editor.getString());
    }

    @Test
    public void savedDraftsAreListedLoadedAndDeleted() throws Exception
    {
        fire("Load SMS");
        // Without sms.txt the list is empty rather than an error.
        assertEquals(0, ((List) waitFor(d -> d instanceof List)).size());
        fire("Back");
        waitFor(d -> d == editor);

        editor.setString("a");
        fire("Save SMS");
        editor.setString("b");
        fire("Save SMS");
        // Each save appends the editor text and a "|".
        assertEquals("a|b|", Files.readString(SMS_FILE.toPath()));

        Files.writeString(SMS_FILE.toPath(), "a|b|" + TEXT.substring(0, 300) + "|");
        fire("Load SMS");
        List list = (List) waitFor(d -> d instanceof List);
        assertEquals(3, list.size());
        // The list shows only the first 30 characters of a long draft.
        assertEquals(TEXT.substring(0, 30), list.getString(2));
        list.setSelectedIndex(2, true);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
        waitFor(d -> d == editor && d.getTitle().equals("SMS          (2) 300"));
        assertEquals(TEXT.substring(60, 300), editor.getString());

        fire("Load SMS");
        list = (List) waitFor(d -> d instanceof List);
        list.setSelectedIndex(0, true);
        // Delete removes the selected draft from both the list and the file.
        fire("Delete");
        list = (List) waitFor(d -> d instanceof List && ((List) d).size() == 2);
        assertEquals("b", list.getString(0));
        assertEquals("b|" + TEXT.substring(0, 300) + "|", Files.readString(SMS_FILE.toPath()));
        fire("Back");
        waitFor(d -> d == editor);

        // A file that can't be read or replaced shows the loading error, and saving says it failed.
        SMS_FILE.delete();
        // sms.txt becomes a directory, so it can be neither read nor written as a file.
        new File(SMS_FILE, "x").mkdirs();
        fire("Load SMS");
        assertEquals("Loading error", ((Form) waitFor(d -> d.getTitle().equals("Error"))).get(0).getLabel());
        fire("OK");
        waitFor(d -> d == editor);
        fire("Save SMS");
        waitFor(d -> d instanceof Alert && d.getTitle().equals("Error while saving!"));
    }

    @Test
    public void lightControlSwitchesOffThenOn() throws Exception
    {
        fire("Light control");
        fire("Light control");
        String printed = out.toString();
        int off = printed.indexOf("Light: off");
        // The light is on at start, off after the first toggle and on after the second.
        assertTrue(printed.indexOf("Light: on") < off && off < printed.lastIndexOf("Light: on"));
    }

    @Test
    public void aboutShowsFormAndOkReturns() throws Exception
    {
        fire("Info & About");
        Form about = (Form) waitFor(d -> d.getTitle().equals("About..."));
        assertEquals("SMS Extension v0.2", about.get(0).getLabel());
        fire("OK");
        waitFor(d -> d == editor);
    }

    @Test
    public void exitDestroysMidletAndStopsTimer() throws Exception
    {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        fire("Exit");
        // Exit makes the host drop this MIDlet as the current one.
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
        // Changes the text after exit; a running timer would update the title to 003.
        editor.setString("abc");
        // The timer ticks once a second; a second and a half without a new title show it stopped.
        Thread.sleep(1500);
        assertEquals("SMS          (1) 000", editor.getTitle());
    }
}
