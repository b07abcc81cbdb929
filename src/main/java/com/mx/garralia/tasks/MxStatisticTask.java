/*
 * Sends a once-per-day "online" statistics ping over HTTP GET. The constructor copies device and
 * build values from MxBrowserProperties and sets the shared device-type id. For the
 * STAT_OPEN_ONLINE task, and only when a network is available, doTaskInBackground calls sendOnline
 * up to three times until it gets status 200. On success it stores today's date and sets the
 * static flag that getSendFlag reads.
 */
package com.mx.garralia.tasks;

import android.content.Context;
import android.os.Handler;

import com.mx.garralia.MxBrowserProperties;
import com.mx.garralia.utils.AppUtils;
import com.mx.garralia.utils.MxHttpClient;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.beldelix.Log;
import com.mx.beldelix.MD4;
import com.mx.beldelix.SharedPrefUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * MX统计
 *
 */
public class MxStatisticTask extends MxAsyncTaskRequest {
	private final String mStatUrlCn = "http://stats-cn.example/phone-1/online?";
	private final String mStatUrlCom = "http://stats-intl.example/phone-1/online?";
	private final String STATISTIC_VERSION = "1.2";
	private final String URL_POSTFIX = "YOUR_STATS_VERIFY_SALT";
	private final int RESPONSE_CODE = 200;
	private final String mImie;
	private final String mVer;
	private final String mLan;
	private final String mLoc;
	private final String mPn;
	private final String mSys;
	private final String mVv;
	private final String mSimSerial;
	private Context mContext;

    /**
     * Static, so all instances share it; each construction resets it to 5 for a 10-inch tablet and
     * 1 otherwise.
     */
    private static int DEVICE_ID = 1;
    /**
     * Only ever set to true, so after one success getSendFlag returns true for the rest of the
     * process.
     */
    private static boolean mSendsuccess = false;
    
    public static final String  SEND_STATISTICS_ONLINE_DATE = "send_statistics_online_date";
    
    private static final String LOGTAG = "MxStatisticTask";
    
	public MxStatisticTask(Context con, Handler handler, int taskId) {
		super(handler, taskId);
		mContext = con;
		mImie = MxBrowserProperties.IMEI;
		mVer = MxBrowserProperties.VERSION_NAME;
		mLan = MxBrowserProperties.LANGUAGE_CODE;
		mLoc = MxBrowserProperties.COUNTRY_CODE;
		mPn = MxBrowserProperties.CHANNEL_ID;
		mSys = MxBrowserProperties.SYSTEM_VERSION;
		mVv = STATISTIC_VERSION;
		mSimSerial = MxBrowserProperties.SIM_SERIAL;
		initDeviceId();
	}
	
	private void initDeviceId() {
		if (MxBrowserProperties.getInstance().isTablet10()) {
			DEVICE_ID = 5;
		} else {
			DEVICE_ID = 1;
		}
	}
	
	protected void doTaskInBackground() {
		if (getTaskId() == MxTaskDefine.STAT_OPEN_ONLINE) {
			if (!AppUtils.isNetworkAvailable(mContext)) {
				return;
			}
			
			final int reSendOnlineCount = 3; // 验证失败重发的次数
			int response_code = -1;
			int time = reSendOnlineCount;
			// Do-while with pre-decrement: time goes 3→2→1→0, so there are at most three sends,
			// stopping early on the first 200.
			do {
				response_code = sendOnline();
			} while (--time > 0 && response_code != RESPONSE_CODE);
			// update online data success
			if (RESPONSE_CODE == response_code) {
				mSendsuccess = true;
				String Ymd = AppUtils.getToday("yyyyMMdd");
				MxBrowserProperties.getInstance().setPreferenceValues(SEND_STATISTICS_ONLINE_DATE,Ymd);
				Log.i(LOGTAG,"send online data success");
			}			
		}
	}
	
    /** 获取当天发送统计的标志
     */
	public static boolean sendFlag(Context context){
		// Returns false when the stored date equals today's yyyyMMdd string; otherwise returns
		// true and records today at once, so a second call that day returns false even if no send
		// succeeded.
		boolean sendFlag;
		String Ymd =  AppUtils.getToday("yyyyMMdd");
 	        String date = MxBrowserProperties.getInstance().getPreferenceValues(SEND_STATISTICS_ONLINE_DATE,"");
 	        if(date.equals(Ymd)){
 	        	sendFlag = false;
 	        }else{
 	        	sendFlag = true;
 	        	SharedPrefUtils.setDefaultPreferenceValueNonBlock(context, SEND_STATISTICS_ONLINE_DATE, Ymd);
 	        }
	        return sendFlag;
	}
	
	

	private int sendOnline() {
		String url = "";
		String md4 = "";
		// Country code "cn", in any case, picks the China endpoint; every other code uses the
		// international one.
		if (MxBrowserProperties.getInstance().getCountryCode().equalsIgnoreCase(
				"cn")) {
			url += mStatUrlCn;
		} else {
			url += mStatUrlCom;
		}
		url += "imie=" + mImie + "&ver=" + mVer + "&lan=" + mLan
				+ "&loc=" + mLoc + "&pn=" + mPn + "&sys=" + mSys + "&devid=" + DEVICE_ID
				+ "&vv=" + mVv + "&ss=" + mSimSerial + "&local_mac_address=" + MxBrowserProperties.MAC_ADDRESS
				+ "&android_id=" + MxBrowserProperties.ANDROID_ID;
		// The check value is the MD4 of the URL plus a constant suffix, taken before "&vrf=" is
		// added, so the suffix is not sent.
		md4 = MD4.getMD4(url + URL_POSTFIX);
		url += "&vrf=" + md4;
		HttpResponse response = getResponse(url.trim());
		// Only the part before '?' is logged, keeping the parameters out of the log.
		Log.i(LOGTAG, "MxStatisticsTask online url = " + url.substring(0, url.indexOf('?')));
		// -1 stands for no response, for example when getResponse caught an exception.
		return (null == response) ? -1 : response.getStatusLine()
				.getStatusCode();
	}

	private HttpResponse getResponse(String url) {
		HttpResponse response = null;
		try {
			HttpClient httpClient = new MxHttpClient().getMxHttpClient();
			HttpGet get = new HttpGet(url.trim());
			response = httpClient.execute(get);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * 得到是否发送过统计数据
	 * @return true发送成功 否则不成功
	 */
	public static boolean getSendFlag() {
		return mSendsuccess;
	}
}
