/* Stand-in for Google Cast's SessionProvider (the framework is not served here). */
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
