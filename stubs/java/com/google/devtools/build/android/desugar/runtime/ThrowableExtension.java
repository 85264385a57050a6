/*
 * Stand-in for the desugar runtime's ThrowableExtension, which the Android build tools add to desugared apps
 * and no registry serves. Only the member the code calls is here: it prints the stack trace as the JVM does.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
