/*
 * Request type for account info, which adds nothing to the inherited product ID.
 */
package com.selmetix.qfsdk.transaction;

public class QFGetAccountInfoRequest extends QFTransactionRequest { }
