/* Stand-in for the Facebook SDK (no Facebook app or Graph server is here); README.md lists it. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
