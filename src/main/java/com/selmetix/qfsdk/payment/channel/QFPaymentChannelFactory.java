/*
 * Maps a numeric pay channel id to a new channel instance. Ids 1 to 3 share the SMS channel and 4
 * to 6 share the prepaid card channel, while ids 7, 8 and 12 each get their own class. Every other
 * id, including 9 to 11, zero and negatives, falls back to the remote cashier channel, so null is
 * never returned.
 */
package com.selmetix.qfsdk.payment.channel;

public class QFPaymentChannelFactory {
    public static QFPaymentChannel getPaymentChannelById(int channelId) {
        QFPaymentChannel payChannel;
        switch (channelId) {
            case 1:
            case 2:
            case 3: {
                payChannel = new QFSMSPay();
                break;
            }

            case 4:
            case 5:
            case 6: {
                payChannel = new QFPrepaidCard();
                break;
            }

            case 7: {
                payChannel = new QFAliPay();
                break;
            }

            case 8: {
                payChannel = new QFBrinetec();
                break;
            }

            case 12: {
                payChannel = new QFSKWXPay();
                break;
            }

            default: {
                payChannel = new QFRemotePay();
                break;
            }
        }

        return payChannel;
    }
}
