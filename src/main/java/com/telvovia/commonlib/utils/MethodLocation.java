package com.telvovia.commonlib.utils;

/**
 * Class for getting current method location (class, method, line)
 */
public class MethodLocation {
    /**
     * @param clazz
     *            The class whose caller should be located in the stack
     * @param level
     *            The stack index used when the caller of the class can not be found
     * @return Returns method location (class, method, line)
     */
    public static String getLocation(Class<?> clazz, int level) {
        // Get position in stack
        final String className = clazz.getName();
        final StackTraceElement[] traceElement =
                Thread.currentThread().getStackTrace();
        boolean foundClass = false;

        for (int i = 0; i < traceElement.length; i++) {
            final StackTraceElement trace = traceElement[i];
            if (foundClass) {
                // Uses a prefix match, so nested classes (Foo$Bar) and any class whose name begins
                // with the same text count as clazz. The first non-matching frame after a match is
                // reported.
                if (!trace.getClassName().startsWith(className)) {
                    // Return position
                    return getTraceElementInfo(trace);
                }
            } else {
                // Set flag if needed
                if (trace.getClassName().startsWith(className)) {
                    foundClass = true;
                }
            }
        }
        // Used when clazz is not on the stack or no frame follows it. level indexes the raw stack
        // trace.
        if (traceElement.length > level) {
            // We have failed to get correct position, try to get it by pre-set level
            return getTraceElementInfo(traceElement[level]);
        }
        // Returned when neither search yields a frame.
        return "[]";
    }


    private static String getClassName(Class<?> clazz) {
        if (clazz != null) {
            if (!android.text.TextUtils.isEmpty(clazz.getSimpleName())) {
                return clazz.getSimpleName();
            }

            // An anonymous class has an empty simple name, so the enclosing class name is used. A
            // class that has none ends up as "".
            return getClassName(clazz.getEnclosingClass());
        }

        return "";
    }


    private static String getTraceElementInfo(StackTraceElement element) {
        String result = "[]";
        try {
            // Class.forName may initialize the class. If the lookup fails, the result stays "[]".
            Class<?> clazz = Class.forName(element.getClassName());
            // For example, "[Foo:bar:42]".
            result =
                    "[" + getClassName(clazz) + ":" + element.getMethodName() + ":" + element.getLineNumber()
                            + "]";
        } catch (ClassNotFoundException e) {
            // should not happen
        }
        return result;
    }

}
