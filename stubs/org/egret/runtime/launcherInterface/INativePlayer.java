/*
 * Stand-in for the Egret native player's interface (org.egret.runtime.launcherInterface), which is
 * not served: only the callback type that the shell registers on the player.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /**
     * Receives the message that the game page sends under the name it was registered with.
     */
    interface INativeInterface {
        void callback(String message);
    }
}
