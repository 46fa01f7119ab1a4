/*
 * Service endpoints for payment and user queries, each made by appending a path to one of two base
 * addresses; the payment channels address is left empty.
 */
package com.selmetix.qfsdk.common;

public interface Apis {

    boolean isExtranet = true;
    String BASE_URL = "http://pay.service.example:30002/";
    String USER_USR = "http://user.service.example:30002/";

    String GET_PAYMENT_CHANNELS_URL = "";
    String VALIDATE_ORDER_URL = BASE_URL + "check_order";
    String GET_ORDER_URL = BASE_URL + "get_order";
    String QUERY_COINS_URL = BASE_URL + "get_coins";
    String PURCHASE_WITH_COIN_URL = BASE_URL + "spend";
    String GET_USER_ID = USER_USR + "get_userid";
    String GET_USER_INFO = USER_USR + "get_userinfo";
}
