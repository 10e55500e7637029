/* Stand-in for the Facebook SDK (no Facebook app or Graph server is here); README.md lists it. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookScreen;
import com.facebook.share.model.GameRequestContent;

/** Starts the game request screen; its OK result may carry a "request_id". */
public class GameRequestDialog extends FacebookScreen<GameRequestDialog.Result> {
    public static final int REQUEST_CODE = 0xFB02;
    public static final String ACTION_GAME_REQUEST = "com.facebook.GAME_REQUEST";

    private final Activity activity;

    public static class Result {
        private final String requestId;

        Result(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }

    public GameRequestDialog(Activity activity) {
        super(REQUEST_CODE);
        this.activity = activity;
    }

    @Override
    protected Result result(Intent data) {
        return new Result(data == null ? null : data.getStringExtra("request_id"));
    }

    public void show(GameRequestContent content) {
        start(activity, new Intent(ACTION_GAME_REQUEST).putExtra("content", content.toString()));
    }
}
