/*
 * Integer task ids passed as taskId to task constructors and to MxTaskBuilder.createTask. Almost
 * all fall in the 0x008000xx range. They are not contiguous: 0x00800004, 0x00800009 and
 * 0x0080000E, for example, are not assigned here.
 */
package com.mx.garralia.tasks;

/**
 * Ids used as case labels in one switch, as in MxTaskBuilder, must differ or the switch will not
 * compile.
 */
public final class MxTaskDefine {
    /**
     * MxTaskBuilder builds a demo task for this id that only logs a countdown.
     */
    public static final int SAMPLE_TASK = 0x00800001;
    public static final int CHECK_UPDATE = 0x00800002;
    /**
     * The only id for which MxStatisticTask.doTaskInBackground does any work; MxTaskBuilder maps
     * it to that class.
     */
    public static final int STAT_OPEN_ONLINE = 0x00800003;

    public static final int CHECK_BOOKMARK_SYNC = 0x00800005;
    public static final int PAGE_DOWAN_LOAD = 0x00800006;
    public static final int MANDATORY_UPGRADE = 0x00800007;
    public static final int RSS_UPDATE = 0x00800008;
    /**
     * Set by both XmlResourceRequest constructors, so every XML request carries this id.
     */
    public static final int XML_RESOURCE_REQUEST = 0x0080000A;
    public static final int JSON_RESOURCE_REQUEST = 0x0080000B;
    public static final int UPLOAD_MODIFY_AVATAR = 0x0080000C;
    public static final int RESOURCE_DOWNLOAD_TASK = 0x0080000D;
    public static final int ACCOUNT_VERIFY = 0x0080000F;
    public static final int ACCOUNT_QUERY_USER_INFO = 0x00800010;
    public static final int ACCOUNT_GET_USER_AVATAR = 0x00800011;
    public static final int UPDATE_QUICK_DIAL = 0x00800012;

    public static final int GET_SKIN_ICON_REQUEST = 0x00800013;
    public static final int GFAN_ASYNC_TASK_ID = 0x00800015;

    public static final int FAVORITES_SYNC_TASK_ID = 0x00800017;
   
    public static final int DOWNLOAD_BANNER_IMG = 0x00800018;
    public static final int REGISTER_ACCOUNT = 0x00800019;
    
    public static final int PARSE_AND_DOWNLOAD_ICON_TASK_ID = 0x0080001A;
    public static final int VOTE_BROWSER = 0x0080001B;
    
    public static final int APP_CENTER_TASK_ID = 0x0080001C;
    public static final int QUICKDIAL_MIGRATE = 0x0080001D;
    public static final int FEEDBACK_CHECK = 0x0080001E;
    public static final int DESKTOP_APP = 0x0080001F;
    public static final int HOME_DATA_MOVE = 0x00800020;
    
    
    public static final int SKIN_CENTER_DIY_CHECK_DATABASE = 0x00800021;
    public static final int SKIN_CENTER_AFTER_PIC_PHOTO = 0x00800022;
    public static final int SKIN_CENTER_DOWNLOAD_PICS_FROM_SERVER  = 0x00800023;
    
    public static final int CLOUD_INIT_SERVICE = 0x00800024;
    public static final int CLOUD_DESTROY_SERVICE = 0x00800025;
    public static final int CLOUD_DMGT_CHANGE = 0x00800026;
    
    public static final int TAB_SYNC_TASK = 0x00800027;
    
    public static final int MX_SETUPUI_IDLE_TASK = 0x00800028;

    /******************************* 云服务task ****************************/
    /**
     * 检查服务器是否可以连接
     */
    public static final int CLOUD_CHECK_SERVICE = 0x00800029;
    
    /**
     * 登录服务器并获取云设备列表
     */
    public static final int CLOUD_BIND_SEVER_AND_GET_DEVICES = 0x0080002A;
    
    /**
     * 读取手机中联系人（经由CloudContactProxy传回花瓣）
     */
    public static final int CLOUD_FETCH_CONTACTS = 0x0080002B;
    
    public static final int CLOUD_UPLOAD_FIEL = 0x0080002C;
    public static final int CLOUD_UPDATE_CLOUD_LIST = 0x0080002D;
    
   
    /** 发送cloud消息	 */
    public static final int CLOUD_SEND_MSG = 0x0080002F;
    
    public static final int UPDATE_DEVICES_LAN_STATE    = 0x00800030;//更新同屋设备状态
    public static final int CHECK_DEVICE_IS_IN_LAN      = 0x00800031;//测试选中的同屋设备是否能使用

    /******************************************************************************/
    
    public static final int READER_FETCH_ICON_TASK_MASK = 0x008FFF00;
    
    /** 阅读器--离线 */
    public static final int READER_OFFLINE_DOWNLOAD_TASK = 0x00800032;
	
    
    /**天气功能相关 */
    public static final int WEATHER_TASK = 0x00800033;
    /**
     * The weather ids run in sequence from 0x00800033 to 0x00800037, directly after the reader id
     * 0x00800032.
     */
    public static final int PLACE_TASK= 0x00800034;
    public static final int WEATHERE_GET_ID_TASK = 0x00800035;
    public static final int WEATHERE_GET_ID_GPS_TASK = 0x00800036;
    public static final int WEATHERE_GET_WEATHER_INFO_TASK= 0x00800037;
}
