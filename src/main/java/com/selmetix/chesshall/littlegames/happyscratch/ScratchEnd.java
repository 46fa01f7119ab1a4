package com.selmetix.chesshall.littlegames.happyscratch;

/**
 * HappyScratchFragment treats a negative diamondCount as no chances left.
 */
interface ScratchEnd {

    /**
     * 刮开事件结束
     * @param diamondCount 刮开获得的钻石
     */
    void onScratchEnd(int diamondCount);

    /**
     * 后台获取奖励信息失败
     */
    void onGetRewardFailed();
}
