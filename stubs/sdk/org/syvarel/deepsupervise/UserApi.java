package org.syvarel.deepsupervise;

/**
 * STAND-IN for the supervision SDK's UserApi (not served by any registry). Only its Listener,
 * which DeepSupervisePlugin implements, is here; nothing in the app calls UserApi itself.
 */
public class UserApi {

    public interface Listener {
        void onPrepared(int status, String cert);

        void onCompleted(int status, String cert);
    }
}
