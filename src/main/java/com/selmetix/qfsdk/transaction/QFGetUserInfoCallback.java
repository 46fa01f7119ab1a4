package com.selmetix.qfsdk.transaction;

/**
 * 获取巧付用户信息回调
 */
public interface QFGetUserInfoCallback extends QFTransactionCallback<QFTransactionResult, QFTransactionRequest> { }
