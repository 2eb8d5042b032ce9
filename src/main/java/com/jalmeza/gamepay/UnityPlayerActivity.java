/*
 * Empty activity subclass that inherits all behaviour from UnityPlayerNativeActivity.
 */
package com.jalmeza.gamepay;

public class UnityPlayerActivity extends UnityPlayerNativeActivity 
{
}
