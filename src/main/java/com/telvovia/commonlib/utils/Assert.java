/*
 * Checks a condition and returns it, so callers can write if (Assert.ASSERT(cond)). A failed check
 * throws AssertionError when enabled; otherwise it logs the message with the caller's location,
 * prints the stack trace and returns false.
 */
package com.telvovia.commonlib.utils;

public class Assert
{
    /**
     * Off by default, so failures are logged rather than thrown.
     */
    private static boolean sEnabled = false;

    @SuppressWarnings("WeakerAccess")
    public static void setEnabled(boolean enabled)
    {
        sEnabled = enabled;
    }

    public static void ASSERT()
    {
        ASSERT((String)null);
    }

    public static void ASSERT(final Exception e)
    {
        ASSERT(false, e.toString());
    }

    public static void ASSERT(final String msg)
    {
        ASSERT(false, msg);
    }

    public static boolean ASSERT(final boolean value)
    {
        return ASSERT(value, null);
    }

    public static boolean ASSERT(final boolean value, final String msg)
    {
        boolean result = false;
        if (value)
        {
            result = true;
        }
        else
        {
            result = false;

            if (sEnabled)
            {
                throw new AssertionError(msg);
            }
            else
            {
                Log.e("ASSERT: " + msg + ", " + MethodLocation.getLocation(Assert.class, 6));
                Thread.dumpStack();
            }
        }

        return result;
    }
}
