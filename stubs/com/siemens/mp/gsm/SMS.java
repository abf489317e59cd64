// Stand-in for the Siemens phone API: the phone's radio. Each message sent is printed as one line
// on standard output, with its number and its text: that is the outbox.
package com.siemens.mp.gsm;

import com.siemens.mp.NotAllowedException;

import java.io.IOException;

public class SMS
{
    public static int send(String number, String text) throws IOException, NotAllowedException
    {
        if (!number.matches("\\+?[0-9]+")) throw new NotAllowedException("Not a phone number: " + number);
        System.out.println("SMS to " + number + ": " + text);
        return text.length();
    }
}
