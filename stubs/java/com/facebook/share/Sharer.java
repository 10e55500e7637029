/* Stand-in for the Facebook SDK (no Facebook app or Graph server is here); README.md lists it. */
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
