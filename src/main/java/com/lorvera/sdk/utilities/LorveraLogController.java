/*
 * Sends log output to Android's Log under one fixed tag, picking the level by method name: debug
 * goes to Log.d, verbose to Log.v, info to Log.i and error to Log.e. Overloads that take an
 * Exception pass it as the throwable, so its stack trace is printed after the message. Every
 * method is static, the class holds no state beyond the tag, and callers need no setup.
 */
package com.lorvera.sdk.utilities;

import android.util.Log;

import com.lorvera.sdk.manager.LorveraManager;

/**
 * Debug and verbose output is written only while LorveraManager.debug or LorveraConstant.DEBUGGING
 * is set. Info and error are always written.
 */
public class LorveraLogController
{

    /**
     * Every method writes under this one tag, so filtering logcat on it shows all output from
     * these methods.
     */
    private static final String logTag = "Lorvera_4.2.1";

    public static void debug(String message)
    {
        if (LorveraManager.debug || LorveraConstant.DEBUGGING)
        {
            Log.d(logTag, message);
        }
    }

    public static void debug(String msg, Exception e)
    {
        if (LorveraManager.debug || LorveraConstant.DEBUGGING)
        {
            Log.d(logTag, msg, e);
        }
    }

    public static void info(String message)
    {
        Log.i(logTag, message);
    }

    public static void error(String message)
    {
        Log.e(logTag, message);
    }

    public static void error(String msg, Exception e)
    {
        Log.e(logTag, msg, e);
    }

    /**
     * The sender overloads prefix the message with the sender's simple class name, e.g.
     * "[LorveraUtil] msg". Because of that, sender must not be null.
     */
    public static void debug(String message, Object sender)
    {
        if (LorveraManager.debug || LorveraConstant.DEBUGGING)
        {
            // getSimpleName gives the class name without its package, and for an anonymous class
            // it is empty, which gives a prefix of "[] ".
            Log.d(logTag, "[" + sender.getClass().getSimpleName() + "] " + message);
        }
    }

    public static void debug(String message, Exception e, Object sender)
    {
        if (LorveraManager.debug || LorveraConstant.DEBUGGING)
        {
            Log.d(logTag, "[" + sender.getClass().getSimpleName() + "] " + message, e);
        }
    }

    public static void info(String message, Object sender)
    {
        Log.i(logTag, "[" + sender.getClass().getSimpleName() + "] " + message);
    }

    public static void error(String message, Object sender)
    {
        Log.e(logTag, "[" + sender.getClass().getSimpleName() + "] " + message);
    }

    public static void error(String message, Exception e, Object sender)
    {
        Log.e(logTag, "[" + sender.getClass().getSimpleName() + "] " + message, e);
    }

    public static void verbose(String message)
    {
        if (LorveraManager.debug || LorveraConstant.DEBUGGING)
        {
            Log.v(logTag, message);
        }
    }

    public static void verbose(String message, Exception e)
    {
        if (LorveraManager.debug || LorveraConstant.DEBUGGING)
        {
            Log.v(logTag, message, e);
        }
    }
}
