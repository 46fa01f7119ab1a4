package com.selmetix.qfsdk.transaction;

/**
 * 获取巧付用户信息请求
 */
public class QFGetUserInfoRequest extends QFTransactionRequest { }
