/*
 * Hooks a caller supplies for the two buttons of IFExitDialog.
 */
package com.garlavel.dialog;

/**
 * Answer of the exit dialog: onExit when the player confirms quitting, onCancel to keep playing.
 */
public interface IFExitListener {
    public void onExit();

    public void onCancel();
}
