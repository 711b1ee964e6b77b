/** Stand-in for the Unity engine (host): UnityPlayer.UnitySendMessage, the way Java code talks to the game. */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Each message to the game is printed on one line and kept in order, so a run or a test can read
 * what the game received.
 */
public class UnityPlayer {

    /**
     * One UnitySendMessage call: receiver game object, its method and the message text.
     */
    public static class Message {
        public final String object;
        public final String method;
        public final String message;

        public Message(String object, String method, String message) {
            this.object = object;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return object + ", " + method + ", " + message;
        }
    }

    private static final List<Message> receivedMessages = new ArrayList<>();

    private UnityPlayer() {
    }

    /**
     * Only prints and records the message, so no game receives anything, while in Unity the named
     * GameObject's method is called with it.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        Message msg = new Message(object, method, message);
        System.out.println("UnitySendMessage: " + msg);
        synchronized (receivedMessages) {
            receivedMessages.add(msg);
        }
    }

    /**
     * A copy of the messages received so far, oldest first.
     */
    public static List<Message> getReceivedMessages() {
        synchronized (receivedMessages) {
            return new ArrayList<>(receivedMessages);
        }
    }

    public static void clearReceivedMessages() {
        synchronized (receivedMessages) {
            receivedMessages.clear();
        }
    }
}
