/*
 * Holds the app's plain data holders for user, settings, hall, feedback, recharge, diamond-task,
 * download, rank, reward, bag and ad-image state, together with the int keys that callers pass
 * with a class to a loader, as NoticeManager does with NOTICES and SETTINGS_INFO. Most holders
 * extend the empty Model and are bags of public fields with defaults. A few add helpers that
 * search, filter or reorder their own lists in place. RecDownloadGamesInfo keeps gameIds and
 * diamonds as parallel lists and always removes from both at the same index.
 */
package com.selmetix.chesshall.model;

import android.util.SparseArray;

import com.selmetix.chesshall.protocol.Protocols;
import com.selmetix.chesshall.util.AppUtils;
import com.selmetix.chesshall.util.Unexpose;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Fields declared in an interface are implicitly public static final, so every key here is a
 * compile-time constant usable in switch labels; the values are not declared in numeric order
 * (HALL_INFO is 1, SETTINGS_INFO is 2).
 */
public interface Models {
	static final int USER_INFO = 0;
	static final int SETTINGS_INFO =2;
	static final int HALL_INFO =1;

	static final int ACTIVITIES =3;
	static final int NOTICES =4;
	static final int FEEBACKS =5;
	static final int TIMERS =6;
	static final int RECHARGELIST =7;
	static final int RECHARGE_RECORDS =8;
	static final int EXCHANGE_RECORDS =9;
	static final int TEMP =10;
	static final int USERNAME_REGISTE =12;
	static final int USER_NAME_HISTORY=13;
	static final int FETCH_CHANGE_MAXIDS =14;
	static final int BROADCASTS=15;
	static final int BIG_GIFT_INFO =16;
	static final int VERSION =17;
	static final int GET_DIAMONDS=18;
	static final int FINDPSW_TEM_USERNAME=19;
	static final int REC_DOWNLOAD_GAMES=20;
	static final int REC_GAMES_PEO_ONLINE=21;
	static final int WIFI_DOWNLOAD=22;
	static final int LBS_GAMEINFO=23;
	static final int MYGAME=24;
	static final int PUSH=25;
	static final int RANK_LIST=26;
	static final int RANK_LIST_REWARD=27;
    static final int BAIDU_PUSH=28;
	static final int FLIP_CARD_REWARDS=29;
	static final int MY_BAG=30;
    static final int IMAGE_EXCHANGE=31;
    static final int SILENTLY_DOWNLOAD=32;
	
	/**
	 * Classes nested in an interface are implicitly public and static, so each holder can be
	 * created as new Models.Notices() without an outer instance.
	 */
	class Model {
		
	}	
	public interface AvataType{
		static final int DEFAULT =1;
        static final int CUSTOM =2;
        static final int REMOTE =3;
	}
	
	public class UserInfo extends Model {
	
	
		public String  pwd ="";
		public String  nickName= "未登录";
	
		public long id;
		public String uuid;
		public String  userName="";
        public String  token = "";
        public String  avatar= "0";
        public int     avatarType= AvataType.DEFAULT;
		public int     coins;
        
        public int     signCount;
        public String  date;
        public int     awardTomorrow;
        public boolean isSignToday;
		public long    score;
		public boolean isVistor=true;

        public long mobile;

        public boolean isRegisteTooMany=false;
		public int	diamondTaskSize= -1;
		public long maxDiamondTaskId = -1;
        public String baiduPushUserId="";
        public String baiduPushchannelId="";

        /**
         * Both a nonzero id and a non-empty token are required, so a fresh UserInfo (id 0, token
         * "") counts as not logged in, and a null token is handled before length() is called.
         */
        public boolean isLogined(){
            return id!=0 && token!=null && token.length()>0;
        }
	}
	
	public class SettingsInfo extends Model {
		public boolean isNotificationOn=true;	
		public boolean isSoundOn=true;	
		public boolean isNoticeUpdated =false;
		public boolean isFeedbackAnswerUpdated =false;
		public int userGuidePageIndex=0;
		public boolean isInstallSliently=true;
		public boolean isDiamondTaskUpdate=false;

		public boolean isVirginForScratch =true;
        public boolean isShortcutGenerated=false;
		public boolean isH5IconShow = false;

		public long lastPollingTime;
	}
	
	public class HallInfo extends Model{
		public String url;
		public String html5url="";
	}
	
	public class Activities extends Model{
		public ArrayList<Protocols.Activity> activities = new ArrayList<Protocols.Activity>();
	}
	
	public class Notices extends Model{
		public ArrayList<Protocols.Notice> notices = new ArrayList<Protocols.Notice>() ;
	}
	
	public class FeedbackInfo extends Model{
	
		public static class FeedbackContent extends Model{

			public String type="";                    
			public String content="";                     
			public ArrayList<String> urls = new ArrayList<String>();      
			public String contact="";
			public int gameId;
		}
		
		public static class Answer extends Model{
		
			public String content;
			public long time;
			public int topicId;
			public int feedbackId;
			public boolean isRead=false;
	
		}
		
		public static class Question extends Model{
		
			public String time;
			public int id;
			public FeedbackContent feedbackContent = new FeedbackContent();
			public ArrayList<Answer> answers = new ArrayList<Answer>();
			public int feedbackStatus=0;
		}
		
		public ArrayList<Question> questions= new ArrayList<Question>();
		public ArrayList<Integer> ids= new ArrayList<Integer>();

		/**
		 * Counts only the questions, not the answers attached to them.
		 */
		public int getQuestiosLength(){
			return questions.size();
		}
	}
	
	public class Feedbacks extends Model{
	
		public ArrayList<FeedbackInfo> feedbacks = new ArrayList<FeedbackInfo>();
		public ArrayList<Integer> ids = new ArrayList<Integer>();
		
		/**
		 * Sums question counts over all groups, so feedbacks holding 2 and 3 questions give 5, and
		 * an empty list gives 0.
		 */
		public int getQuestionsLength(){
			int length=0;
			for (FeedbackInfo feedback: feedbacks) {
				length += feedback.getQuestiosLength();
			}
			return length;
		}
	}
	
	@DiskModel
	public class Timer extends Model{
		public long recLoginTime;  // 当天登录时间
		public long moneyTreeTimeSpan;
		public long sendVeryCode;
		public long feedbackTimer;
		public long shoppingList;

		public long rechargeRecords;
		public long exchangeRecords;
		public int feedbackTimesPerMin;
	}
	
	public class RechargeRecord extends Model{
        public int status;
        public int fee;
        public String createTime;
        public int coins;
        public int payType;
    }
	
	@MemModel
	public class RechargeRecords extends Model
	{
		public int version=0;
		public ArrayList<RechargeRecord> allRecords = new ArrayList<RechargeRecord>();
	}
	
	public class ExchangeRecord extends Model{
		public String appName;
		public int status;
		public int count;
		public String createTime;
	}
	
	@MemModel
	public class ExchangeRecords extends Model
	{	
		public ArrayList<ExchangeRecord> allRecords = new ArrayList<ExchangeRecord>();
	}
	
	public class RechargeList extends Model {

		public int goodsToken=-1;
		public ArrayList<HallGoodsInfo> allGoodsInfo = new ArrayList<HallGoodsInfo>();
	
		/**
		 * Only the goods list is emptied; goodsToken keeps its value.
		 */
		public void clearGoodsInfo()
		{
			if (allGoodsInfo.size()>0)
			{
				allGoodsInfo.clear();
			}
		}
		
		/**
		 * Fails on the first entry with a negative giving or givingAdd; because both default to
		 * -1, an entry whose fields were never filled in makes the list invalid, while an empty
		 * list passes.
		 */
		public boolean checkValidate()
		{
			for (HallGoodsInfo goodsInfo : allGoodsInfo) {
				if (goodsInfo.giving<0 || goodsInfo.givingAdd<0)
				{
					return false;
				}
			}
			return true;
		}
	}
		
	public class HallGoodsInfo{
		public int id=-1;
		public int price=-1;
		public int coins=-1;
		public int rank=-1;
		public int appId=-1;
		public int giving=-1;
		public int givingAdd=-1;
	}
	
	@DiskModel
	public class Temp extends Model{
		public String uncommitFeedbackContent="";
	}
	
	public class UserNameHistory extends Model {
		public ArrayList<String> userList = new ArrayList<String>();
		public boolean isGetUserNamesFromServerDone=false;
	
		/**
		 * The value is removed before it is inserted, so it moves instead of appearing twice: with
		 * [a, b, c], addUser(0, "c") gives [c, a, b]. The index is checked against the shortened
		 * list and must lie within 0..size, or add throws IndexOutOfBoundsException.
		 */
		public void addUser(int index,String phoneNo)
		{
			userList.remove(phoneNo);
			userList.add(index, phoneNo);
		}
	}
	
	public class DeviceInfo extends Model {
		public String devModel;
		public String devVersion;
		public String devUUID;
		public String devImsi="";
	    public String devImei2="";
		public String devNetEnv="NoNet";
	}
	
	public class FetchChangeMaxIDs extends Model {
		public int maxAnswersId;
		public int maxActivityId;
		public int maxNoticeId;
	}
	
	
	@MemModel
	public class BroadcastMessage extends Model{
		public ArrayList<String> messages = new ArrayList<String>();
	}
	public class BigGiftInfo extends Model{
		public int price=10;
		public int coins=10;
		public int giving=2000;
		public int id;
		public String describe;
		public boolean isGetInfoDone;
		public int isFirstBuy =-1;
	}

	public class VersionInfo extends Model{
		public String versionName;
	}
	
	public class GetDiamonds extends Model {
		public boolean isDirty = false;
		public long userId;
		public ArrayList<Protocols.DiamondTaskItemInfo> allDiamondTasks = new ArrayList<Protocols.DiamondTaskItemInfo>();
		@Unexpose
		public SparseArray<ArrayList<Integer>> sparseArrayForGameIDs = new SparseArray<ArrayList<Integer>>();
		public ArrayList<Integer> gameIdSaved = new ArrayList<Integer>();

		/**
		 * Builds actionType to task-id lists for tasks whose actionType is above 100. For example,
		 * tasks (id 5, type 101), (id 7, type 101) and (id 9, type 3) yield {101: [5, 7]}, and id
		 * 9 is left out. The map is not cleared here, so each call appends to any lists already
		 * present.
		 */
		public void initSparseArray(){

			for (Protocols.DiamondTaskItemInfo item: allDiamondTasks) {
				if(item.actionType>100)   //actionType大于100的任务按actionType归组
				{
					ArrayList<Integer> arrayList = sparseArrayForGameIDs.get(item.actionType);
					if(arrayList!=null) {
						arrayList.add(item.id);
					}
					else
					{
						ArrayList<Integer> tempList = new ArrayList<Integer>();
						tempList.add(item.id);
						sparseArrayForGameIDs.put(item.actionType,tempList);
					}
				}
			}
		}

		/**
		 * Returns true as soon as any task has status 1, and false for an empty list.
		 */
		public boolean isNotReceivedMission(){
            for (Protocols.DiamondTaskItemInfo item: allDiamondTasks) {
                if(item.status ==1)
                {
                	return true;
                }
            }
			return false;
		}
		
		/**
		 * Linear scan that returns the first task with this id, or null when none matches.
		 */
		public Protocols.DiamondTaskItemInfo getMissionInfoById(int id){
			for (Protocols.DiamondTaskItemInfo item: allDiamondTasks) {
				if (item.id==id) {
					return item;
				}
			}
			return null;
		}

		/**
		 * Returns only the first task with the given actionType, even when several share it, or
		 * null when none matches.
		 */
		public Protocols.DiamondTaskItemInfo getMissionInfoByActionType(int actionType){
			for (Protocols.DiamondTaskItemInfo item: allDiamondTasks) {
				if (item.actionType==actionType) {
					return item;
				}
			}
			return null;
		}
	}

	@MemModel
	public class UserNameForFindPsw extends Model{
		public String temUserName = "";
	}

	public class RecDownloadGamesInfo extends Model {
		public int recDownloadVS=0;
		public String lastDateToast = "";
		public ArrayList<Integer> gameIds = new ArrayList<Integer>();
		public ArrayList<Integer> diamonds = new ArrayList<Integer>();

		public ArrayList<Integer> gameIdsSaved = new ArrayList<Integer>();
        public ArrayList<Integer> recInstall = new ArrayList<Integer>();
		public ArrayList<Integer> recDownloadCompleted =new ArrayList<Integer>();


		/**
		 * indexOf compares Integer values with equals, and remove(i) with an int index removes by
		 * position, so gameIds and diamonds lose the entry at the same slot and stay aligned. Only
		 * the first occurrence of each completed id is removed, and diamonds must be at least as
		 * long as gameIds.
		 */
		public void removeCompleteGameIds(){
			if(!recDownloadCompleted.isEmpty())
			{
				for (Integer item : recDownloadCompleted) {
					int i =gameIds.indexOf(item);
					if(i!=-1)
					{
						gameIds.remove(i);
						diamonds.remove(i);
					}
				}
			}
		}

		/**
		 * Here remove(item) takes an Integer and so removes by value, not by position. For
		 * example, gameIds [3, 8] and diamonds [20, 50] with item 8 become [3] and [20], and 8 is
		 * added to recDownloadCompleted only if it is not already there.
		 */
		public void onDownloadedComplete(Integer item){
			gameIdsSaved.remove(item);
			if(!recDownloadCompleted.contains(item))
			{
				recDownloadCompleted.add(item);
			}

			int i = gameIds.indexOf(item);
			if (i!=-1){
				gameIds.remove(i);
				diamonds.remove(i);
			}
		}
	}
	public class RecGamesPeopleOnLineInfo extends Model{
		public ArrayList<OnlineInfo> peopleOnlineInfos = new ArrayList<OnlineInfo>();
	}
	public class OnlineInfo{
		public int gameId;
		public long onlineCount;
	}

	public class DownloadWhenWifi extends Model{
		public ArrayList<Integer> gameIds = new ArrayList<Integer>();
	}

	public class LBSGameInfo extends Model{
		public String region;
		public long regionTime;
		public ArrayList<RegionInfo> regionList = new ArrayList<RegionInfo>();
	}
    public class RegionInfo extends Model{
        public int region=1;
		public ArrayList<Integer> applist = new ArrayList<Integer>();

    }

	public class PlayerRankInfo{
		public int rank=-1;
		public int diamonds=-1;
		public String content1 = "";
		public String content2 = "";
		public int isreward = 0;
		public int diamondDifference = 0;
	}


	@MemModel
	public class RankList extends Model{
		public int contentVersion = 0;
		public String promptMegContent="";
		public PlayerRankInfo playerRankInfo = new PlayerRankInfo();
	}

	public class RankListItemInfo{
		public int rank=-1;
		public String nickName="";
		public int diamonds = 0;
		public String headUrl = "";
	}

	@MemModel
	public class RankListReward extends Model {
		public ArrayList<Protocols.RankListRewardInfo> rewardList = new ArrayList<>();
	}

	@MemModel
	public class FlipCardRewardsList extends Model{
		public ArrayList<RewardItem> rewards = new ArrayList<>();
		public int flipConsumption=50;

		/**
		 * Appends nine rewards: type 0 with 10, 15, 20, 50 and 100, type 1 with 10 and 50, and
		 * type 2 with 10 and 50. The list is not cleared first, so a second call leaves eighteen
		 * entries.
		 */
		public void init()
		{
			RewardItem item0 = new RewardItem();
			item0.num = 10;
			RewardItem item1 = new RewardItem();
			item1.num = 15;
			RewardItem item2 = new RewardItem();
			item2.num = 20;
			RewardItem item3 = new RewardItem();
			item3.num = 50;
			RewardItem item4 = new RewardItem();
			item4.num = 100;
			RewardItem item5 = new RewardItem();
			item5.type=1;
			item5.num = 10;
			RewardItem item6 = new RewardItem();
			item6.type=1;
			item6.num = 50;
            RewardItem item7 = new RewardItem();
            item7.type=2;
            item7.num = 10;
            RewardItem item8 = new RewardItem();
            item8.type=2;
            item8.num = 50;

			rewards.add(item0);
			rewards.add(item1);
			rewards.add(item2);
			rewards.add(item3);
			rewards.add(item4);
			rewards.add(item5);
			rewards.add(item6);
            rewards.add(item7);
            rewards.add(item8);
		}
	}
	@MemModel
	public class RewardItem {
		public int type=0;
		public int num;
		public String message="";


		/**
		 * Copies field by field into this item, and the message String reference is shared with
		 * ele.
		 */
		public void setContent(RewardItem ele){
			type = ele.type;
			num = ele.num;
			message = ele.message;
		}

		/**
		 * ele.message must not be null, because equals is called on it.
		 */
		public boolean isEqualsTo(RewardItem ele){
			return ((ele.type==this.type) &&
					(ele.num==this.num) &&
					(ele.message.equals(this.message)));
		}

		/**
		 * Builds a new object instead of calling super.clone(), so the class does not need to
		 * implement Cloneable.
		 */
		@Override
		public RewardItem clone(){
			RewardItem ret = new RewardItem();
			ret.type = this.type;
			ret.num = this.num;
			ret.message = this.message;
			return ret;
		}
	}

	public class MyBagInfo extends Model {
		public long userId=-1;
		public int configToken=-1;
		public int bagToken=-1;
		public ArrayList<BagConfigInfo> allBagInfos = new ArrayList<BagConfigInfo>();
		public ArrayList<MyBagItemInfo> myBagListInfos = new ArrayList<MyBagItemInfo>();

		/**
		 * Linear scan over the bag configuration that returns the first match by id, or null.
		 */
		public BagConfigInfo getBagItemInfosById(int id){
			for (BagConfigInfo item : allBagInfos) {
				if (item.id==id) {
					return item;
				}
			}
			return null;
		}
		/**
		 * Same lookup as above, but over the user's own bag items.
		 */
		public MyBagItemInfo getMyBagItemInfoById(int id){
			for (MyBagItemInfo item : myBagListInfos) {
				if (item.id==id) {
					return item;
				}
			}
			return null;
		}

		/**
		 * Clears only per-user state; configToken and allBagInfos are kept, so the shared
		 * configuration survives a change of user.
		 */
		public void resetUserData(){
			userId = -1;
			bagToken = -1;
			myBagListInfos.clear();
		}
	}

	public class BagConfigInfo{
        public int id = -1;
        public int isCompose = -1;
        public int toBagId = -1;
        public int toBagCount = -1;
        public int isAdd = -1;
        public int addMax = -1;
        public int isExpire = -1;
        public int expireLong = -1;
        public String title = "";
        public int contentCount = -1;

        public String describe = "";
        public String iconURL = "";
		public int appId = -1;
		public int action =0;
		public String iconLocalPath="";
	}
	public class MyBagItemInfo{
		public int uuid = -1;
		public int id = -1;
		public int count = -1;
		public long getTime = -1;
		public String exchangeCode = "";
		public String phone = "";
	}

	public class ImageExchangeInfos extends Model{
        public ImageExchangeItemInfo loading=new ImageExchangeItemInfo();
		public ArrayList<ImageExchangeItemInfo> ads =new ArrayList<ImageExchangeItemInfo>();

        /**
         * Returns null when there are no ads, the file path when the file at that index exists,
         * the marker "FILE_NOT_EXIST" when it does not (after dropping that entry, so later ads
         * shift down one slot), and "OUT_OF_INDEX" when index is at least the list size. A
         * negative index on a non-empty list reaches ads.get and throws. Callers must tell the two
         * marker strings apart from real paths.
         */
        public String getFilePathByIndex(int index){
            int listSize = ads.size();
            if(listSize==0) {
				return null;
			}
			else if(listSize>index)
			{
				ImageExchangeItemInfo ele = ads.get(index);
				if(ele.checkFile()) {
					return ele.filePath;
				}
				else {
					ads.remove(index);
					return "FILE_NOT_EXIST";
				}
			}
			else {
				return "OUT_OF_INDEX";
			}
        }

        /**
         * Compares without regard to case, so "ABC" matches "abc". On a mismatch the downloaded
         * loading image is deleted before false is returned. MD5 must not be null.
         */
        public boolean checkMd5(String MD5)
		{
			if(!MD5.equalsIgnoreCase(loading.md5))
			{
				//删除文件
				AppUtils.deleteFile(loading.filePath);
				return false;
			}
			else{
				return true;
			}
		}
	}

	public class ImageExchangeItemInfo{
        public String md5="";
		public String url="";
		public String filePath="";

		public void clear() {
			md5="";
			url="";
			filePath="";
		}

        /**
         * Checks only that something exists at filePath; the content is not compared with md5.
         */
        public boolean checkFile(){
            File file = new File(filePath);
            return file.exists();
        }
	}

	@DiskModel
	public class SilentlyDownload extends Model{
		public ArrayList<Integer> downloadList = new ArrayList<Integer>();

		/**
		 * Replaces the contents element by element; a null argument leaves the list empty.
		 */
		public void setData(ArrayList<Integer> downlist){
			downloadList.clear();
			if(downlist!=null) {
				for (Integer item : downlist) {
					downloadList.add(item);
				}
			}
		}
	}
}
