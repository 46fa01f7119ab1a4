package com.dralevan.sdk.util;

/**
 * Made next to DeviceInfoBuilder in LogStorage.saveRecord; nothing reads it, so it holds nothing.
 */
public final class PlaceholderHolder {
}
