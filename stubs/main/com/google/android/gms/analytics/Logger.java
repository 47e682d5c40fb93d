// Stands in for Google Analytics' Logger interface (com.google.android.gms.analytics.Logger).
package com.google.android.gms.analytics;

public interface Logger {
    void verbose(String msg);
    void info(String msg);
    void warn(String msg);
    void error(String msg);
    void error(Exception e);
    void setLogLevel(int level);
    int getLogLevel();
}
