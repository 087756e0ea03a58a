/*
 * Stand-in for the Xiaomi push SDK, which no registry serves: only the members this app calls.
 * Where the push stand-in writes its log lines.
 */
package com.xiaomi.channel.commonutils.logger;

public interface LoggerInterface {
    void setTag(String tag);

    void log(String content);

    void log(String content, Throwable t);
}
