package com.mx.garralia.tasks;

import android.content.Context;
import android.os.Handler;

import com.mx.garralia.utils.MxHttpClient;
import com.mx.braretro.MxAsyncTaskRequest;
import com.mx.braretro.xmlhandler.XmlHandler;
import com.mx.braretro.xmlhandler.XmlParser;
import com.mx.beldelix.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Locale;

public class XmlResourceRequest extends MxAsyncTaskRequest {
    private String mUrl = null;
    Context mContext = null;
    int mResourceId = 0;
    XmlHandler mXmlHandler = null;

    public XmlResourceRequest(Context context, String url, XmlHandler xh)
            throws MalformedURLException {
        // No Handler is passed and mIgnoreIfExist is cleared; mResourceId stays 0, so mUrl alone
        // selects the source.
        super(MxTaskDefine.XML_RESOURCE_REQUEST);
        mUrl = url;
        super.mIgnoreIfExist = false;
        mContext = context;
        mXmlHandler = xh;
    }
    
    /**
     * mUrl stays null, so the raw resource is read; a resId of 0 parses nothing.
     */
    public XmlResourceRequest(Context context, Handler h, XmlHandler xh, int resId) {
        super(h, MxTaskDefine.XML_RESOURCE_REQUEST);
        mContext = context;
        mResourceId = resId;
        mXmlHandler = xh;
    }

    @Override
    protected void doTaskInBackground() {
        XmlParser parser = new XmlParser(mXmlHandler);
        try {
            if(mUrl == null){
                if(mResourceId != 0){
                    parser.parse(mContext.getResources().openRawResource(mResourceId));
                }
            } else if (mUrl.toLowerCase(Locale.getDefault()).startsWith(
                    "http://")) {
                MxHttpClient http = new MxHttpClient();
                // fetch the body with up to 3 connection attempts
                byte[] b = http.getBody(mUrl, 3);

                // When getBody returns null, nothing is parsed and nothing is logged.
                if (b != null) {
                    parser.parse(new ByteArrayInputStream(b));
                }
            } else {
                InputStream in = new FileInputStream(mUrl);
                parser.parse(in);
                in.close();
            }
        } catch (Exception e) {
            Log.v("XML_RES", "error.url=" + mUrl);
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see com.mx.braretro.MxAsyncTaskRequest#tryCancel()
     */
    @Override
    public boolean tryCancel() {
        return super.tryCancel();
    }

    /**
     * Empty override with no super call, so the superclass's onPreExecute body does not run.
     */
    @Override
    protected void onPreExecute() {
    }

}
