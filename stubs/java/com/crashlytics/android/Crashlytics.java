// Stand-in for Crashlytics (com.crashlytics.android, crash-reporting service, not served here): an empty kit.
package com.crashlytics.android;

public class Crashlytics {
}
