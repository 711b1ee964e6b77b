/*
 * Detects a Cocos host by probing for the engine activity class. The answer is cached in a static
 * Boolean, so the probe runs at most once per process.
 */
package com.garlavel;

/**
 * Tells which game engine hosts the SDK. The native (JNI) callbacks exist only in a Cocos build.
 */
public class IFPlatform {

    private static final String COCOS_ACTIVITY_CLASS = "org.cocos2dx.lib.Cocos2dxActivity";
    /**
     * Null means not yet probed; after the first call it holds true or false for the life of the
     * process.
     */
    private static Boolean isCocos = null;

    /**
     * True only when the Cocos engine's activity class can be loaded. The class is not initialised,
     * and the answer is looked up once.
     */
    public static synchronized boolean IsCocosPlatform() {
        if (isCocos == null) {
            try {
                Class.forName(COCOS_ACTIVITY_CLASS, false, IFPlatform.class.getClassLoader());
                isCocos = true;
            } catch (Throwable e) {
                isCocos = false;
            }
        }
        return isCocos;
    }
}
