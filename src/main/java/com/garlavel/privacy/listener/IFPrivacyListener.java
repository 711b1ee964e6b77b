/*
 * IFPrivacyManager calls this after consent; refusing never reaches it.
 */
package com.garlavel.privacy.listener;

/**
 * Told once the user has agreed to the privacy policy (now or on an earlier start).
 */
public interface IFPrivacyListener {
    void onAcceptPrivacy();
}
