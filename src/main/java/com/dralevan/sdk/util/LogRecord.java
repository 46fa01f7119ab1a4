/*
 * Holds one pending queue row: its data index and stored text.
 */
package com.dralevan.sdk.util;

public final class LogRecord {
    public int dataIndex;
    public String log;

    public LogRecord(LogStorage storage) {
    }
}
