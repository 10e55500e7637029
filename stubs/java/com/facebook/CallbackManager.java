/* Stand-in for the Facebook SDK (no Facebook app or Graph server is here); README.md lists it. */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/** Routes a screen's activity result, by its request code, to the callback registered for it. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void registerCallback(int requestCode, ResultHandler handler);

    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final Map<Integer, ResultHandler> handlers = new HashMap<Integer, ResultHandler>();

                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    ResultHandler handler = handlers.get(requestCode);
                    if (handler == null) {
                        return false;
                    }
                    handler.onActivityResult(resultCode, data);
                    return true;
                }

                public void registerCallback(int requestCode, ResultHandler handler) {
                    handlers.put(requestCode, handler);
                }
            };
        }
    }
}
