// Stand-in for the Siemens phone API: the display light. It prints the light's new state.
package com.siemens.mp.game;

public class Light
{
    public static void setLightOn() { System.out.println("Light: on"); }
    public static void setLightOff() { System.out.println("Light: off"); }
}
