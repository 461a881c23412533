package com.symeria.mojodroid;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Takes the place of Robolectric's own shadow, which calls onReceiveResult on the sender's thread:
 * Android's ResultReceiver.send runs, and posts the result to the receiver's Handler. Named in
 * robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class ResultReceiverShadow {
}
