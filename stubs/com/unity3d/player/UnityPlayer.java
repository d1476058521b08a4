// Stand-in for Unity's UnityPlayer (the engine can't be had here): UnitySendMessage prints each
// message and keeps it in messages, as "object method argument", for the example and the tests.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        String message = gameObject + " " + method + " " + argument;
        System.out.println("UnitySendMessage: " + message);
        messages.add(message);
    }
}
