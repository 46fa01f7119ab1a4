/*
 * Base result whose statusCode starts at -1. Only 0 counts as success, so a result that was never
 * filled in reads as a failure.
 */
package com.selmetix.qfsdk.transaction;

public abstract class QFTransactionResult {
    public int statusCode = -1;
    public boolean isSuccess() {
        return statusCode == 0;
    }
    public QFTransactionResult() {}
    public QFTransactionResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
