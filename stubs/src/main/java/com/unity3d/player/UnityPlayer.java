package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's UnityPlayer (the Unity engine is not rebuilt here). UnitySendMessage only
 * records each message, so that tests and the example can see what the SDK sent to Unity.
 */
public class UnityPlayer {
    public static final List<String[]> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        synchronized (sentMessages) {
            // Unity calls the named method on the GameObject; this stub never delivers the
            // message.
            sentMessages.add(new String[]{gameObject, methodName, message});
            sentMessages.notifyAll();
        }
    }
}
