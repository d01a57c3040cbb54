// Stand-in for Firebase's FirebaseInstanceId. The real token comes from Google's push servers,
// which these machines cannot reach; this one makes its own token, once per process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        // Already complete when returned; Firebase's own task completes asynchronously.
        return Tasks.forResult(() -> token);
    }
}
