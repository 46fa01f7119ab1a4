/*
 * Account-info result carrying the user identity, the coin count and a token. The int constructor
 * sets only the status code.
 */
package com.selmetix.qfsdk.transaction;

public class QFGetAccountInfoResult extends QFTransactionResult {
    public String userId;
    public String nickname;
    public String avatarUrl;
    public int qfCoinCount;
    public String token;
    public QFGetAccountInfoResult() {}
    public QFGetAccountInfoResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
