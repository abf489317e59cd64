// Stand-in for the Siemens phone API: the phone's refusal of an action, e.g. an SMS to a number
// that is not a phone number.
package com.siemens.mp;

public class NotAllowedException extends Exception
{
    public NotAllowedException(String s) { super(s); }
}
