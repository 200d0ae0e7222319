// Stand-in for Firebase core's FirebaseApp: the default app, holding the application context
// that initialised it.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The apps initialised for this application. */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        // Empty if the default app came from another application context; Firebase lists every
        // initialised app whatever context is passed.
        if (defaultApp != null && defaultApp.applicationContext == context.getApplicationContext()) {
            return Collections.singletonList(defaultApp);
        }
        return Collections.emptyList();
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        defaultApp = new FirebaseApp(context.getApplicationContext());
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
