/*
 * Callback that receives an account-info result together with its request object.
 */
package com.selmetix.qfsdk.transaction;

public interface QFGetAccountInfoCallback extends QFTransactionCallback<QFGetAccountInfoResult, QFGetAccountInfoRequest> { }
