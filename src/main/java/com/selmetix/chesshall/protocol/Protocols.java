/*
 * Defines the message vocabulary for a client–server protocol: numeric message ids, result-code
 * tables, and one plain data class for each request or response body. Each request class extends
 * RequestProtocol and passes its message id up through its constructor, so building the object is
 * enough to tag it. Requests that need a logged-in user extend AuthenticatedReq, which adds userId
 * and token. Every response class extends ResponseProtocol, whose result starts at AckResult.INIT.
 * RequesetProtocolPackage wraps a typed request together with its id, while
 * ResponseProtocolPackage holds a reply body as a String.
 */
package com.selmetix.chesshall.protocol;

import com.selmetix.chesshall.model.GameInfo;
import com.selmetix.chesshall.model.Models;
import com.selmetix.chesshall.util.Expose;
import com.selmetix.chesshall.util.Unexpose;

import java.util.ArrayList;

/**
 * Fields declared in an interface are implicitly public static final, and nested classes in an
 * interface are implicitly public and static. These int ids are compile-time constants, so the
 * compiler copies them into every class that uses them; after changing a value, recompile those
 * classes as well.
 */
public interface Protocols {

    /**
     * The ids without a NET_ or HALL_ prefix sit in the 0x71xx range. Request classes below pass
     * them to RequestProtocol's constructor.
     */
    int REGISTE_PHONE = 0x7102;
    int REGISTE_VISITOR = 0x7101;

    int GET_SERVER_ADDRESS = 0x7100;
    int REGISTE_NAME = 0x7103;

    int GET_USER_DATA = 0x710E;
    int CHANGE_NICKNAME = 0x710A;
    int CHANGE_PASSWORD = 0x710B;
    int CHECK_IN = 0x7109;
    int BIND_PHONE = 0x710D;
    int VERIFYCODE = 0x7108;
    int GET_BIND_PHONE_STATUS = 0x7113;
    int LOGIN = 0x7104;
    int GET_CHARGE_RECORDS = 0x7111;
    int GET_EXCHANGE_RECORDS = 0x7112;

    int CHECK_VERSION = 0x7106;

    int UPLOAD_HEAD_PIC = 0x7117;
    int FETCH_CHANGE = 0x7116;


    int BROAST = 0x7118;
    int BIG_GIFT = 0x7119;

    int USER_LOGOUT = 0x7122;

    int GET_SIGN_STATUS = 0x7121;
    int GET_USER_PHONE = 0x7120;

    /**
     * The HALL_ ids form a separate 0x90xx range. No request class here is built with them; for
     * example, RechargeHistoryReq uses GET_CHARGE_RECORDS rather than HALL_GET_CHARGE_RECORDS.
     */
    int HALL_GET_USER_DATA = 0x9004;
    int HALL_GET_CHARGE_RECORDS = 0x9005;
    int HALL_GET_EXCHANGE_RECORDS = 0x9006;

    int USER_GET_DIAMONDTASKS = 0x7123;
    int USER_MISSION_COMPLETE = 0x7124;
    int USER_RECEIVE_DIAMONDS = 0x7125;
    int USER_LIST = 0x7137;
    int FINDPSW_GET_VCD = 0x7138;
    int RESET_PASSWORD = 0x7134;

    int FEEDBACK_FIRST = 0x7135;
    int FEEDBACK_MORE = 0x7136;

    int GET_MYGAME = 0x7130;
    int GET_GAME_LIST = 0x7131;

    int REC_DOWNLOAD_GAMES = 0x7127;
    int REC_DOWNLOAD_GAMES_COMPLETE = 0x7128;

    /**
     * The NET_ ids use the 0x80xx range, and none of the request constructors below refers to
     * them.
     */
    int NET_BROADCASTS = 0x8015;
    int NET_PLAYER_LOGIN = 0x8004;
    int NET_CHANGE_AVATAR = 0x8007;
    int NET_SET_PASSWORD = 0x8008;

    int NET_VERIFYCODE_FINDPSW = 0x800A;
    int RANK_USER_RANKINFO = 0x7139;//用户排名

    int RANK_LIST = 0x7140;//排行榜列表
    int SET_PASSWORD = 0x7141;
    int RANK_REWARD_LIST = 0x7143;
    int RANK_REWARD_GETDIAMOND = 0x7144;
    int RANK_REWARD_GETOBJECT = 0x7145;
    int BAIDU_PUSH = 0x7146;
    int GET_GOODS_LIST = 0x7147;//获取商品列表

    int UNBUNDLING = 0x7148;//解绑手机号
    int BAG_CONFIG = 0x7149;

    int BAG_USERLIST = 0x7150;//已拥有的背包信息
    int BAG_DELETE_ITEM = 0x7151;//删除拥有背包的物品
    int BAG_COMPOSE = 0x7152;//背包合成钻石


    int LBS = 0x7153;
    int GET_GAME_NAME = 0x7154;


    int MYBAG_USE_CHARGECARD = 0x7155;//使用充值卡


    int NET_CHECK_VERSION = 0x8001;
    int NET_REGISTER_VISITOR = 0x8002;


    int NET_REGISTER_PLAYER = 0x8003;

    int NET_SIGN_IN = 0x8005;

    int NET_FEEDBACK = 0x8010;
    int NET_FETCH_CHANGE = 0x8011;
    int NET_CHANGE_BIND_MOBILE = 0x800F;
    int NET_REGISTER_PHONE_GET_VERIFY_CODE = 0x8014;
    /**
     * Worked out, 0x8010 + 2 is 0x8012 and the next line is 0x8013. Both fall between
     * NET_FETCH_CHANGE (0x8011) and NET_REGISTER_PHONE_GET_VERIFY_CODE (0x8014).
     */
    int NET_SWITCH_USER = 0x8010 + 2;
    int NET_NEXT_VALIDATIONCODE = 0x8010 + 3;


    abstract class Protocol {
        @Unexpose
        public int id;
    }

    /**
     * Both flags default to false. In this file only GamesInfoReq turns one of them on, and no
     * class sets needRequestCompress.
     */
    class RequestProtocol extends Protocol {

        @Unexpose
        public boolean needRequestCompress = false;
        @Unexpose
        public boolean needResponseDecompress = false;

        /**
         * Each concrete request has a no-argument constructor that calls this one with its own id
         * constant. Callers therefore never set id by hand after construction.
         */
        public RequestProtocol(int id) {
            this.id = id;
        }
    }

    /**
     * The starting value of -1 matches no other AckResult code. A result still equal to
     * AckResult.INIT therefore shows that no reply value was written into it. Nothing here assigns
     * id on responses, so it stays at the int default of 0 unless set elsewhere.
     */
    class ResponseProtocol extends Protocol {
        public int result = AckResult.INIT;
    }

    static class RequesetProtocolPackage {
        public int id;
        public RequestProtocol msgBody;

        public RequesetProtocolPackage(RequestProtocol msgBody) {
            this.id = msgBody.id;
            this.msgBody = msgBody;
        }
    }

    /**
     * The body is kept as a String instead of a typed ResponseProtocol. Whoever reads it must turn
     * it into the matching ack class, using id to choose which one.
     */
    static class ResponseProtocolPackage {
        public int id;
        public String msgBody;
    }

    /**
     * Values 1 to 4 name the ways a player can log in: visitor, registered name, phone or user id.
     */
    interface PlayerLoginType {
        int VISITOR = 1;
        int REGISTER = 2;
        int PHONE = 3;
        int USER_ID = 4;
    }


    /**
     * These codes are not written in numeric order: OLD_PSW_WRONG (19) comes before 16 to 18. Find
     * a code by its value, not by where it sits in the list.
     */
    interface AckResult {
        int INIT = -1;
        int SUCCESS = 1;
        int FAIL = 2;
        int TOO_MANY = 3;
        int REGISTERED = 4;
        int VERIFY_CODE_WRONG = 5;// 验证码错误
        int PASSWORD_WRONG = 6;
        int USER_NO_HAVE = 7;// 用户不存在
        int TOKEN_ERROR = 8;// TOKEN 错误
        int PLAYER_NOT_LOGIN = 9;// 玩家未登录
        int NICKNAME_FORMAT_ERROR = 10;// 昵称格式错误
        int E_PW_FORMAT = 11;// 密码格式错误
        int VERIFY_CODE_EXPIRE = 12;//验证码过期
        int E_HAVE_BOUND_OTHER = 13;// 手机号已被其他用户绑定
        int E_HAVE_BOUND_SELF = 14;// 此用户已绑定其他手机号
        int USER_NOT_BIND_MOBILE = 15;// 此用户尚未绑定手机号
        int OLD_PSW_WRONG = 19;// 原密码错误
        int HAVE_SIGN_IN = 16;//今日已签到
        int TASK_COMPLETED = 17;
        int TASK_RECEIVED = 18;

        int E_NAME_FORMAT = 20;
        int E_VALIDATION_CODE = 21;
        int E_ZERO_AFFECTED = 22;

        int COINS_NOT_ENOUGH = 23;
        int CLIENT_UPDATE = 24;
        int APPS_UPDATE = 25;
        int FLIPCARD_TIMESOUT = 100;
        int MOBILE_NOT_BIND = 20;




    }

    /**
     * The same names carry different values here than in AckResult: PASSWORD_WRONG is 3 here and 6
     * there, and USER_NO_HAVE is 4 here and 7 there. Check which table a given reply's result is
     * meant to be read against.
     */
    interface LoginResult {
        int PASSWORD_WRONG = 3;// 密码错误
        int USER_NO_HAVE = 4;// 用户不存在
    }

    /**
     * These match AckResult.TOO_MANY (3) and AckResult.REGISTERED (4) in value, so either table
     * decodes those two results the same way.
     */
    interface RegisterResult {
        int MUCH = 3;
        int REGISTERED = 4;
    }

    interface ServerStatus {
        //服务器状态
        int START = 1;       //服务器启动
        int STOP = 2;        //服务器关闭
    }


    /**
     * Here userId defaults to -1, as it does in most requests that do not extend AuthenticatedReq.
     * That value is sent unless the caller replaces it.
     */
    class ServerAddressReq extends RequestProtocol {
        public long userId = -1;
        public String devUUID;

        public ServerAddressReq() {
            super(GET_SERVER_ADDRESS);
        }
    }

    class ServerAddressAck extends ResponseProtocol {
        public String serverURL;
        public String notice;
        public ServerStatus resultRequired;
    }

    /**
     * Returns both the credentials (name, password, token) and a hallURL, so one registration
     * reply carries all of them together.
     */
    class RegisterAck extends ResponseProtocol {
        public long userId;
        public String token;
        public String name;
        public String password;
        public String nickname;
        public String hallURL;
    }

    /**
     * Like the other register requests, this carries devType, userChannel and version along with
     * the account data.
     */
    class VisitorRegisterReq extends RequestProtocol {

        public long userId = -1;
        public Models.DeviceInfo devType;
        public int userChannel;
        public String version;

        public VisitorRegisterReq() {
            super(Protocols.REGISTE_VISITOR);
        }
    }

    class VisitorRegisterAck extends ResponseProtocol {
        public String visitorName;
        public String password;
    }


    /**
     * The phone number is a long and the code an int, so neither keeps leading zeros or non-digit
     * characters.
     */
    class PhoneRegisterReq extends RequestProtocol {
        public long userId = -1;
        public long phoneNumber;
        public int verifyCode;
        public String password;
        public Models.DeviceInfo devType;
        public int userChannel;
        public String version;

        public PhoneRegisterReq() {
            super(Protocols.REGISTE_PHONE);
        }
    }


    class NameRegisterReq extends RequestProtocol {
        public String userName;
        public String password;
        public long userId = -1;

        public Models.DeviceInfo devType;
        public int userChannel;
        public String version;


        public NameRegisterReq() {
            super(Protocols.REGISTE_NAME);
        }
    }


    /**
     * Since imei, imei2 and devNetEnv have initializers, unset values go out as "" or "NoNet"
     * rather than null. devUUID, version and validationCode have no initializer and stay null
     * until assigned.
     */
    class LoginReq extends RequestProtocol {
        public long userId = -1;
        public String userName;
        public String password;
        public String imei = "";
        public String imei2 = "";
        public String devUUID;
        public String version;
        public String validationCode;
        public String devNetEnv =  "NoNet";

        public LoginReq() {
            super(Protocols.LOGIN);
        }
    }

    /**
     * validationCode also appears in NextValidationCodeAck, which carries only that value and the
     * inherited result.
     */
    class LoginAck extends ResponseProtocol {
        public int userType;
        public long userId;
        public String token;
        public String nickname;
        public String validationCode;
    }

    class NextValidationCodeAck extends ResponseProtocol {
        public String validationCode;
    }


    /**
     * The field initializer "0" runs first and the only constructor then overwrites vs with its
     * argument, so no constructed GameVersion ever keeps "0" unless "0" is passed in.
     */
    class GameVersion {
        public int id;
        public String vs = "0";

        public GameVersion(int id, String version) {
            this.id = id;
            this.vs = version;
        }
    }


    /**
     * gameInfoVersion starts at 0 and GamesInfoAck echoes a field of the same name.
     */
    class GamesInfoReq extends RequestProtocol {

        public long userId = -1;
        public int gameInfoVersion = 0;

        public GamesInfoReq() {
            super(GET_GAME_LIST);
            // Set after super() returns, because RequestProtocol's constructor only assigns id and
            // leaves both flags at false.
            this.needResponseDecompress = true;
        }
    }

    /**
     * All three lists start empty rather than null, so loops over them work even when a reply
     * leaves them untouched.
     */
    class GamesInfoAck extends ResponseProtocol {
        public int gameInfoVersion = 0;
        public ArrayList<Integer> hotList = new ArrayList<>();

        public ArrayList<Integer> recList = new ArrayList<>();

        public ArrayList<GameInfo> games = new ArrayList<>();

        /**
         * genShortcut and displayHtml are int flags rather than booleans, and displayHtml defaults
         * to 0.
         */
        public int genShortcut;//是否生成快捷方式
        public String shortcutName;//快捷方式的名字
        public String shortcutIconUrl;
        public String shortcutIntent;
        public int displayHtml = 0;//是否显示H5游戏

    }


    class VersionCheckReq extends RequestProtocol {
        public long userId = -1;
        public int userChannel;
        public String version;

        public VersionCheckReq() {
            super(Protocols.CHECK_VERSION);
        }
    }


    /**
     * updateResult and packSize are ints; describe, updateURL and version are strings that stay
     * null unless filled in.
     */
    class VersionCheckAck extends ResponseProtocol {
        public int updateResult;
        public String describe;
        public String updateURL;
        public String version;
        public int packSize;

    }

    /**
     * Built with FINDPSW_GET_VCD, and its ack carries only a mobile number as a long.
     */
    class GetPhoneAndVerifyCodeReq extends RequestProtocol {

        public long userId = -1;
        public String userName;

        public GetPhoneAndVerifyCodeReq() {
            super(Protocols.FINDPSW_GET_VCD);
        }
    }

    class GetPhoneAndVerifyCodeAck extends ResponseProtocol {
        public long mobile;
    }

    /**
     * Extends AuthenticatedReq even though that class is declared further down; Java resolves
     * member types regardless of their order in the source.
     */
    class RecDownloadCompleteReq extends AuthenticatedReq {

        public int gameId;
        public int diamond;

        public RecDownloadCompleteReq() {
            super(REC_DOWNLOAD_GAMES_COMPLETE);
        }
    }

    class RecDownloadCompleteAck extends ResponseProtocol {

        public int score;

    }


    /**
     * The request sends recDownloadVS, and the ack's serverVS returns a value of the same int kind
     * along with the two id lists.
     */
    class GetRecommendDownloadGamesReq extends RequestProtocol {
        public long userId = -1;
        public int recDownloadVS;

        public GetRecommendDownloadGamesReq() {
            super(REC_DOWNLOAD_GAMES);
        }
    }

    class GetRecommendDownloadGamesAck extends ResponseProtocol {

        public ArrayList<Integer> gameIds = new ArrayList<>();
        public ArrayList<Integer> diamonds = new ArrayList<>();

        public int serverVS;
    }


    /**
     * Unlike most unauthenticated requests, userId here has no -1 initializer, so it starts at 0
     * and token starts at null. Callers must fill in both before sending.
     */
    class AuthenticatedReq extends RequestProtocol {
        public long userId;
        public String token;

        public AuthenticatedReq(int id) {
            super(id);
        }
    }

    /**
     * Adds no fields; the message id and the inherited userId and token make up the whole request.
     */
    class UserDataReq extends AuthenticatedReq {
        public UserDataReq() {
            super(Protocols.GET_USER_DATA);
        }
    }

    /**
     * mobile is a long and date a String; isSignToday and signCount describe the user's sign-in
     * state.
     */
    class UserDataAck extends ResponseProtocol {
        public String avatar;
        public String date;
        public int score;
        public int coins;
        public long mobile;
        public int signCount;
        public boolean isSignToday;
    }

    class SignInReq extends AuthenticatedReq {
        public SignInReq() {
            super(Protocols.CHECK_IN);
        }
    }

    class SignInAck extends ResponseProtocol {
        public int signedNum;
        public int score;
    }

    class ModifyNicknameReq extends AuthenticatedReq {
        public String nickname;

        public ModifyNicknameReq() {
            super(Protocols.CHANGE_NICKNAME);
        }
    }

    /**
     * The first message of a feedback thread carries no topicId. The ack returns an int topicId,
     * which FeedbackReq takes as a long; Java widens int to long without loss, so 42 stays 42.
     */
    class FeedbackFirstReq extends AuthenticatedReq {
        public Models.FeedbackInfo.FeedbackContent fbContent;
        public String version;
        public String mobileModel;
        public String netType;

        public FeedbackFirstReq() {
            super(Protocols.FEEDBACK_FIRST);
        }
    }

    class FeedbackFirstAck extends ResponseProtocol {
        public int topicId;
        public long time;
    }


    class FeedbackReq extends AuthenticatedReq {
        public Models.FeedbackInfo.FeedbackContent fbContent;
        public String version;
        public String mobileModel;
        public long topicId;
        public String netType;

        public FeedbackReq() {
            super(Protocols.FEEDBACK_MORE);
        }
    }

    /**
     * The id declared here hides the id inherited from Protocol. On a FeedbackAck variable, ack.id
     * reads this field, and ((Protocol) ack).id reads the message id.
     */
    class FeedbackAck extends ResponseProtocol {
        public int id;
        public long time;
    }


    /**
     * Sends only the inherited fields; the reply's orderList starts empty.
     */
    class RechargeHistoryReq extends AuthenticatedReq {

        public RechargeHistoryReq() {
            super(GET_CHARGE_RECORDS);
        }
    }

    class RechargeHistoryAck extends ResponseProtocol {

        public ArrayList<Models.RechargeRecord> orderList = new ArrayList<>();
    }

    class OrderExchangeHistoryReq extends AuthenticatedReq {

        public OrderExchangeHistoryReq() {
            super(GET_EXCHANGE_RECORDS);
        }
    }

    class OrderExchangeHistoryAck extends ResponseProtocol {


        public ArrayList<Models.ExchangeRecord> orderList = new ArrayList<>();
    }


    /**
     * phone is a long here, while UnBundling sends its phone as a String.
     */
    class VerifyCodeReq extends AuthenticatedReq {
        public long phone;

        public VerifyCodeReq() {
            super(VERIFYCODE);
        }
    }

    /**
     * The verify code comes back as a long, but BindMobileReq, PhoneRegisterReq and SetPasswordReq
     * send it as an int, so a value above Integer.MAX_VALUE would need narrowing.
     */
    class VerifyCodeAck extends ResponseProtocol {
        public long verifyCode;
    }

    class BindMobileReq extends AuthenticatedReq {

        public long mobile;
        public int verifyCode;

        public BindMobileReq() {
            super(Protocols.BIND_PHONE);
        }
    }

    class ChangePasswordReq extends AuthenticatedReq {
        public String oldPw;
        public String newPw;

        public ChangePasswordReq() {
            super(Protocols.CHANGE_PASSWORD);
        }
    }

    /**
     * Not an AuthenticatedReq: it is identified by phone and verifyCode, and userId defaults to
     * -1.
     */
    class SetPasswordReq extends RequestProtocol {

        public long phone;
        public long userId = -1;
        public String password;
        public int verifyCode;

        public SetPasswordReq() {
            super(SET_PASSWORD);
        }
    }

    /**
     * Returns a tempToken with userId and userName, separate from the token field in LoginAck.
     */
    class FetchPw1VerifyCodeAck extends ResponseProtocol {
        public String tempToken;
        public long userId;
        public String userName;


    }


    /**
     * Built with the BROAST id, and its ack returns plain strings in contents.
     */
    class BroadcastReq extends RequestProtocol {
        public long userId = -1;

        public BroadcastReq() {
            super(Protocols.BROAST);
        }

    }

    class BroadcastAck extends ResponseProtocol {
        public ArrayList<String> contents = new ArrayList<>();
    }

    /**
     * goodsToken starts at -1 in both request and ack, and the ack sends back its own goodsToken
     * alongside the list.
     */
    class HallGoodsReq extends RequestProtocol {
        public long userId = -1;

        public int goodsToken = -1;

        public HallGoodsReq() {
            super(GET_GOODS_LIST);
        }
    }

    class HallGoodsAck extends ResponseProtocol {
        public int goodsToken = -1;
        public ArrayList<Models.HallGoodsInfo> goodsList = new ArrayList<>();
    }

    /**
     * The three max ids are ints with no initializer, so they go out as 0 unless set.
     */
    class FetchChangesReq extends AuthenticatedReq {

        public int maxNoticeId;
        public int maxAnswersId;
        public int maxActivityId;

        public FetchChangesReq() {
            super(FETCH_CHANGE);
        }
    }

    /**
     * The activity counter is named maxActivitiesId here but maxActivityId in the request, so code
     * that copies one into the other must map the names by hand.
     */
    class FetchChangesAck extends ResponseProtocol {
        public long time;
        public ArrayList<Notice> notices = new ArrayList<>();
        public int maxNoticeId;
        public ArrayList<Models.FeedbackInfo.Answer> answers = new ArrayList<>();
        public int maxAnswersId;
        public ArrayList<Activity> activities = new ArrayList<>();
        public int maxActivitiesId;
        public ArrayList<Models.OnlineInfo> onlines = new ArrayList<>();
        public int maxTaskId;
        public int taskCount;
        public int newTalk = 0;
    }

    class Notice {
        @Expose(SerializedName = "promulgator")
        public String publisher;

        public String title;
        public long issuedTime;
        public String content;
        public long expiryTime;
        public int type;
        public boolean isRead = false;
    }

    /**
     * iconLocalPath and pictureLocalPath sit alongside the URL fields and have no initializers, so
     * they stay null until assigned.
     */
    class Activity {
        public int id;
        public String title;
        public int type;
        public String overview;
        public String detail;
        public String iconURL;
        public String pictureURL;
        public long issuedTime;
        public long expiryTime;
        public int status;
        public int appId;

        public String iconLocalPath;
        public String pictureLocalPath;
    }

    class ChangeAvatarReq extends AuthenticatedReq {
        public String avatar;

        public ChangeAvatarReq() {
            super(Protocols.UPLOAD_HEAD_PIC);
        }
    }

    class BigGiftReq extends AuthenticatedReq {
        public BigGiftReq() {
            super(Protocols.BIG_GIFT);
        }
    }

    /**
     * This id hides Protocol.id in the same way as FeedbackAck.id.
     */
    class BigGiftAck extends ResponseProtocol {
        public int id;
        public int price;
        public int coins;
        public int giving;
        public String describe;
        public int isFirstBuy = -1;//-1其它，0已购买，1未购买
    }

    class UserPhoneReq extends AuthenticatedReq {
        public String userName;

        public UserPhoneReq() {
            super(Protocols.GET_USER_PHONE);
        }
    }

    class UserPhoneAck extends ResponseProtocol {
        public long phone;
    }

    class CheckinStatusReq extends AuthenticatedReq {
        public CheckinStatusReq() {
            super(Protocols.GET_SIGN_STATUS);
        }
    }

    /**
     * status, time and award all default to zero values.
     */
    class CheckinStatusAck extends ResponseProtocol {
        public int status;
        public long time;
        public int award;
    }

    class LogoutMessageReq extends AuthenticatedReq {
        public LogoutMessageReq() {
            super(Protocols.USER_LOGOUT);
        }
    }

    class LogoutMessageAck extends ResponseProtocol {
        public int award;
    }

    /**
     * page and pageLimit have no initializers, so both are sent as 0 unless set.
     */
    class GetDiamondTasksReq extends AuthenticatedReq {
        public int page;
        public int pageLimit;

        public GetDiamondTasksReq() {
            super(Protocols.USER_GET_DIAMONDTASKS);
        }
    }

    class GetDiamondTasksAck extends ResponseProtocol {
        public int listTotal;
        public ArrayList<DiamondTaskItemInfo> taskList = new ArrayList<>();
    }

    /**
     * actionType starts at -1 like status, and neither is changed here.
     */
    class DiamondTaskItemInfo {
        public int id;
        public String title;
        public int diamondNum;
        public int status = -1; //-1初始值，1任务正在进行，2表示任务完成，已领取奖励
        public int actionType = -1;
    }

    //任务完成
    class MissionCompleteReq extends AuthenticatedReq {
        public MissionCompleteReq() {
            super(Protocols.USER_MISSION_COMPLETE);
        }

        /**
         * Declared after the constructor, but Java runs field initializers right after super()
         * returns, so source order does not matter. This one has no initializer and stays 0.
         */
        public int missionID;
    }

    class MissionCompleteAck extends ResponseProtocol {
        public long diamondNum;

    }


    //领取钻石
    class MissionReceiveReq extends AuthenticatedReq {
        public MissionReceiveReq() {
            super(Protocols.USER_RECEIVE_DIAMONDS);
        }

        public int missionID;
    }

    /**
     * diamondNum starts at 2 instead of 0, so an ack whose field is never written still reads as
     * 2.
     */
    class MissionReceiveAck extends ResponseProtocol {
        public long diamondNum = 2;
    }


    //获取用户列表
    class UserNameListReq extends RequestProtocol {

        /**
         * userId starts at -1 and devUUID at null; neither has a token, since the class extends
         * RequestProtocol.
         */
        public long userId = -1;

        public String devUUID;

        public UserNameListReq() {
            super(Protocols.USER_LIST);
        }

    }

    class UserNameListAck extends ResponseProtocol {
        public ArrayList<String> userName = new ArrayList<>();
    }


    /**
     * contentVersion starts at 0, and PlayerRankInfoAck has a field of the same name that also
     * starts at 0.
     */
    class PlayerRankInfoReq extends RequestProtocol {

        public long userId = -1;
        public String userName;
        public int contentVersion = 0;

        public PlayerRankInfoReq() {
            super(Protocols.RANK_USER_RANKINFO);
        }
    }

    class PlayerRankInfoAck extends ResponseProtocol {

        public int rank;
        public int diamonds;
        public int isreward = 0;
        public String content = "";
        public int contentVersion = 0;
        public int diamondDifference = 0;  //与上一名相差的钻石数

    }

    /**
     * reqNum defaults to 0 and everyTimeNum to 10. Both are sent as set, with nothing here
     * checking them.
     */
    class GameRankListReq extends RequestProtocol {
        public long userId = -1;
        public int reqNum = 0;
        public int everyTimeNum = 10;

        public GameRankListReq() {
            super(Protocols.RANK_LIST);
        }

    }

    class GameRankListAck extends ResponseProtocol {
        public ArrayList<Models.RankListItemInfo> listInfo = new ArrayList<>();


    }


    class GameRankListRewardReq extends AuthenticatedReq { //排行榜奖励

        public GameRankListRewardReq() {
            super(Protocols.RANK_REWARD_LIST);
        }
    }

    class GameRankListRewardAck extends ResponseProtocol { //排行榜奖励
        public ArrayList<RankListRewardInfo> rewardList = new ArrayList<>();
    }

    /**
     * All four fields have non-null defaults ("" or 0). rankRange is the same String type that
     * UserRewardGetDiamondReq sends back.
     */
    class RankListRewardInfo {
        public String rankRange = "";
        public int diamond = 0;
        public int isMyReward = 0;
        public String rewardContent = "";

    }

    //领取钻石即时奖励
    class UserRewardGetDiamondReq extends AuthenticatedReq {
        public UserRewardGetDiamondReq() {
            super(Protocols.RANK_REWARD_GETDIAMOND);
        }

        public String rankRange;
    }

    class UserRewardGetDiamondAck extends ResponseProtocol {
        public int diamond;
    }


    //领取实物奖励
    class UserRewardGetObjectReq extends AuthenticatedReq {
        public UserRewardGetObjectReq() {
            super(Protocols.RANK_REWARD_GETOBJECT);
        }

        /**
         * The text fields default to "" and rank to 0, so an unfilled request sends empty values
         * rather than nulls.
         */
        public int rank = 0;
        public String realName = "";
        public String address = "";
        public String phoneNum = "";

    }


    /**
     * Although this extends RequestProtocol, userId has no -1 initializer here, so it defaults to
     * 0. pushId starts at "", while imei, imei2 and channelId start at null.
     */
    class BaiduPushInfoReq extends RequestProtocol {
        public long userId;
        public String imei;
        public String imei2;
        public String channelId;
        public String pushId = "";

        public BaiduPushInfoReq() {
            super(BAIDU_PUSH);
        }

    }


    /**
     * The id is given inline rather than through one of the named constants above, so searching
     * those constants will not find this message. The next several classes do the same.
     */
    class GetRewardListReq extends AuthenticatedReq {

        public GetRewardListReq() {
            super(268464455);
        }
    }

    class GetRewardListAck extends ResponseProtocol {
        /**
         * flipConsumption defaults to 50, so an ack whose field is never written reports 50.
         */
        public int flipConsumption = 50;//翻牌消耗
        public ArrayList<Models.RewardItem> rewards = new ArrayList<>();
    }

    class GetRewardIdReq extends AuthenticatedReq {

        public GetRewardIdReq() {
            super(268464456);
        }
    }

    class GetRewardIdAck extends ResponseProtocol {
        public Models.RewardItem reward;
    }


    class FlipCardOverReq extends AuthenticatedReq {
        public FlipCardOverReq() {
            super(268464457);
        }

        /**
         * reward is created with the request, so callers can set its fields straight away without
         * a null check.
         */
        public Models.RewardItem reward = new Models.RewardItem();
    }

    class FlipCardOverAck extends ResponseProtocol {
        public long score = -1;
    }


    class GetScratchRewardReq extends AuthenticatedReq {
        public GetScratchRewardReq() {
            super(268464464);
        }

    }

    class GetScratchRewardAck extends ResponseProtocol {

        public int diamondReceived = 0;
    }

    class SubmitScratchRewardReq extends AuthenticatedReq {
        public SubmitScratchRewardReq() {
            super(268464465);
        }


    }

    class SubmitScratchRewardAck extends ResponseProtocol {

        public long score = -1;
    }


    class MoneyTreeGetPackageReq extends AuthenticatedReq {
        public MoneyTreeGetPackageReq() {
            super(268464467);
        }
    }

    /**
     * All four fields start at -1, so -1 in any of them means the value was never written.
     */
    class MoneyTreeGetPackageAck extends ResponseProtocol {
        public int pID = -1;
        public int num = -1;
        public long countDown = -1;
        public long timeSpan = -1;

    }

    /**
     * Carries only the inherited fields. There is no matching ack class in this interface.
     */
    class MoneyTreeStartCountdownReq extends AuthenticatedReq {

        public MoneyTreeStartCountdownReq() {
            super(268464468);
        }
    }

    /**
     * Here id (-1) is a field of this class and hides Protocol.id. Assigning req.id on a
     * RechargeCardExchangeReq variable changes this field, not the message id.
     */
    class RechargeCardExchangeReq extends AuthenticatedReq {

        public int uuid = -1;
        public int id = -1;
        public String phone = "";

        public RechargeCardExchangeReq() {
            super(MYBAG_USE_CHARGECARD);
        }
    }

    /**
     * uuid and id both start at -1, and id hides Protocol.id in the same way.
     */
    class DeleteBagReq extends AuthenticatedReq {

        public int uuid = -1;
        public int id = -1;

        public DeleteBagReq() {
            super(BAG_DELETE_ITEM);
        }
    }

    /**
     * id here defaults to 3 and hides Protocol.id. Reading req.id on a ComposeBagReq variable
     * gives 3, while the message id BAG_COMPOSE is reached only through a Protocol reference.
     */
    class ComposeBagReq extends AuthenticatedReq {

        public int uuid = -1;
        public int id = 3;

        public ComposeBagReq() {
            super(BAG_COMPOSE);
        }
    }


    /**
     * bagToken starts at -1, and GetMyBagPackagesAck returns a bagToken of its own.
     */
    class GetMyBagPackagesReq extends AuthenticatedReq {
        public int bagToken = -1;


        public GetMyBagPackagesReq() {
            super(BAG_USERLIST);
        }
    }

    class GetMyBagPackagesAck extends ResponseProtocol {

        public int bagToken = -1;
        public ArrayList<Models.MyBagItemInfo> bags = new ArrayList<>();
    }

    /**
     * configToken starts at -1, mirroring the token pair in the bag-list messages.
     */
    class BagConfigReq extends AuthenticatedReq {
        public int configToken = -1;

        public BagConfigReq() {
            super(BAG_CONFIG);
        }
    }

    class BagConfigAck extends ResponseProtocol {
        public int configToken = -1;
        public ArrayList<Models.BagConfigInfo> bagConfigs = new ArrayList<>();
    }

    /**
     * phone and verifyCode are Strings here, unlike the long and int forms used by BindMobileReq.
     */
    class UnBundling extends AuthenticatedReq {
        public UnBundling() {
            super(UNBUNDLING);
        }

        public String phone, verifyCode;


    }


    /**
     * regionTime is a long with no initializer, so it is sent as 0 unless set.
     * GetRegionGameListAck returns its own time field.
     */
    class GetRegionGameListReq extends RequestProtocol {

        public long userId = -1;
        public long regionTime;

        public GetRegionGameListReq() {
            super(LBS);
        }
    }

    class GetRegionGameListAck extends ResponseProtocol {

        public long time;
        public ArrayList<Models.RegionInfo> list = new ArrayList<>();

    }


    /**
     * Carries no user fields at all, only the id from GET_GAME_NAME.
     */
    class GetGameNameReq extends RequestProtocol {
        public GetGameNameReq() {
            super(GET_GAME_NAME);
        }
    }

    class GetGameNameAck extends ResponseProtocol {
        public ArrayList<GameNameInfo> nameList = new ArrayList<>();
    }

    /**
     * gameId defaults to -1, gameName to "" and display to 1, so a default entry reads as
     * displayed.
     */
    class GameNameInfo{
        public int gameId=-1;
        public String gameName="";
        public int display = 1;

    }

}
