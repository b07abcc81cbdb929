/*
 * Lets the user enter a title and URL for a quick dial, either adding a new one or editing an
 * existing one when the host activity was started with the edit action. onCreateView fills the
 * fields from that intent and sets mEditFlag and mEditId. onClick validates and normalizes the
 * input, then queues the database write on LocalIOWorker. The background write reads mEditFlag and
 * mEditId and reports its outcome as a Message to mHandler. The handler shows a toast and, on
 * success, announces the change and closes the activity.
 */
package com.mx.garralia.navigation;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mx.garralia.R;
import com.mx.braretro.LocalIOWorker;
import com.mx.beldelix.Log;
import com.mx.beldelix.Utils;

public class QuickDialAddManuallyFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String LOGTAG = "QuickDialAddManuallyFragment";

    /**
     * Result codes sent from the background write to mHandler; any other what value falls through
     * the switch untouched.
     */
    private static final int MSG_ADD_SUCCESSFULLY = 0;
    private static final int MSG_QUICKDIAL_EXISTS = 1;

    private EditText mTitle, mURL;
    private boolean mEditFlag = false;
    private int mEditId = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * handleMessage runs there rather than on the I/O worker.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ADD_SUCCESSFULLY: {
                    if (mEditFlag) {
                        showToastMessage(getActivity(), R.string.quick_dial_edit_success);
                    } else {
                        showToastMessage(getActivity(), R.string.quick_dial_add_success);
                    }
                    QuickDialDbWrapper.notifyQuickDialUpdated();
                    // The fragment may have been detached while the write was queued, so
                    // getActivity() can be null here; showToastMessage tolerates that case too.
                    Activity activity = null;
                    if ((activity = getActivity()) != null) {
                        activity.finish();
                    }
                }
                break;

                case MSG_QUICKDIAL_EXISTS:

                    QuickDialAddManuallyFragment.this.showToastMessage(getActivity(), R.string.quick_dial_url_had_exist);
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Does nothing for a null context; the toast is built on the application context so it can
     * outlive the activity that finish() closes.
     */
    private void showToastMessage(Context context, int res) {
        if (context != null) {
            Toast.makeText(context.getApplicationContext(), res, Toast.LENGTH_SHORT).show();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quickdial_add_view, null);
        mTitle = (EditText) view.findViewById(R.id.qd_title_edit);
        mTitle.setBackgroundResource(R.drawable.quickdial_edit_bg_selector);
        mURL = (EditText) view.findViewById(R.id.qd_url_edit);
        final Button btnOK = (Button) view.findViewById(R.id.qd_ok);
        btnOK.setBackgroundResource(R.drawable.quickdial_add_manual_btn);

        btnOK.setOnClickListener(this);

        // Any touch on the page background hides the keyboard; returning false lets the touch
        // continue to other handlers.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mTitle.getWindowToken(), 0);
                return false;
            }
        });

        // Edit mode is chosen only when the action string matches exactly; the intent must carry
        // an action because it is compared directly. The id defaults to 0 when the extra is
        // absent.
        Intent intent = getActivity().getIntent();
        if (intent.getAction().equals("com.mx.quickdial.EDIT_QUICKDIAL")) {
            mTitle.setText(intent.getStringExtra("title"));
            mURL.setText(intent.getStringExtra("url"));
            mEditFlag = true;
            mEditId = intent.getIntExtra("id", 0);
            btnOK.setText(R.string.quickdial_add_button_edit);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        Log.i(LOGTAG, "onClick");
        // Fields are trimmed before validation, so a title of only spaces is rejected like an
        // empty one and focus moves to the failing field.
        final String title = mTitle.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            mTitle.setError(getString(R.string.bm_error_title_empty));
            mTitle.requestFocus();
            return;
        }
        String url = mURL.getText().toString().trim();
        if (TextUtils.isEmpty(url)) {
            mURL.setError(getString(R.string.bm_error_url_empty));
            mURL.requestFocus();
            return;
        }
        if (!url.startsWith("mx://") && !url.startsWith("http")) {
            url = "http://" + url;
        }

        // The anonymous Runnable can only capture an effectively final variable, so the reassigned
        // url is copied here.
        final String finalUrl = url;
        // Queued at the front, so this write runs before other pending LocalIOWorker tasks.
        LocalIOWorker.getInstance().appendAtFrontOfQueue(new Runnable() {

            @Override
            public void run() {
                // -2 is reported as "already exists". In edit mode an update touching 0 rows is
                // also mapped to -2, while in add mode addQuickDial's return value is used as is,
                // with -1 meaning failure.
                long result = -2L;
                if (mEditFlag) {
                    ContentValues content = new ContentValues();
                    // Only the update path escapes the values with Utils.sqliteEscape; the add
                    // path passes the raw strings to addQuickDial.
                    content.put("title", Utils.sqliteEscape(title));
                    content.put("url", Utils.sqliteEscape(finalUrl));
                    result = QuickDialDbWrapper.updateQuickDial(content, mEditId);
                    if (result == 0) {
                        result = -2L;
                    }
                } else {
                    result = QuickDialDbWrapper.addQuickDial(title, finalUrl);
                }

                Message msg = new Message();
                // A failed write (-1) matches no case, so nothing is shown and the page stays open.
                msg.what = -1;
                if (-2L == result) {
                    msg.what = MSG_QUICKDIAL_EXISTS;
                } else if (-1L != result) {
                    msg.what = MSG_ADD_SUCCESSFULLY;
                    // The modified mark is set on the worker thread before the message is posted,
                    // so it happens only for a successful write.
                    QuickDialHelper.getInstance().markQuickdialModified();
                }

                mHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * When the page stops being visible, the field error popups are cleared so they are not left
     * showing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i(LOGTAG, "setUserVisibleHint isVisibleToUser=" + isVisibleToUser);
        if (!isVisibleToUser) {
            if (null != mTitle) {
                mTitle.setError(null);
            }
            if (null != mTitle) {
                mURL.setError(null);
            }
        }
    }
}
