/* Stand-in for the Facebook SDK (no Facebook app or Graph server is here); README.md lists it. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookScreen;
import com.facebook.share.Sharer;

/** Starts the share screen for a link or photos; OK means shared. */
public class ShareDialog extends FacebookScreen<Sharer.Result> {
    public static final int REQUEST_CODE = 0xFB01;
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    public enum Mode { AUTOMATIC }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        super(REQUEST_CODE);
        this.activity = activity;
    }

    @Override
    protected Sharer.Result result(Intent data) {
        return new Sharer.Result();
    }

    /** The web share screen is always there to fall back on. */
    public boolean canShow(Object content) {
        return content != null;
    }

    public void show(Object content) {
        show(content, Mode.AUTOMATIC);
    }

    public void show(Object content, Mode mode) {
        start(activity, new Intent(ACTION_SHARE).putExtra("content", content.getClass().getSimpleName()));
    }
}
