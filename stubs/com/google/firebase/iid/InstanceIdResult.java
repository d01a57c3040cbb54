// Stand-in for Firebase's InstanceIdResult: the push service's token, which needs Google's servers.
package com.google.firebase.iid;

public interface InstanceIdResult {
    /**
     * Lacks Firebase's getId().
     */
    String getToken();
}
