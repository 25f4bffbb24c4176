// Stand-in for the image-cropping library, which no registry here serves: common failure method of its callbacks.
package com.isseiaoki.simplecropview.callback;

public interface Callback {
    void onError();
}
