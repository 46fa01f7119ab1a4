/*
 * Request fields for an exchange: a required coin count and a game order string.
 */
package com.selmetix.qfsdk.transaction;

public class QFExchange extends QFTransactionRequest {
    public int requiredCoins;
    public String gameOrder;
}
