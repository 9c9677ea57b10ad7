/*
 * Routes incoming Firebase push messages to one of two handlers, and forwards refreshed tokens to
 * the second handler only when the app type matches.
 */
package com.galrevik;

import android.util.Log;

import androidx.annotation.NonNull;

import com.adobe.marketing.mobile.messaging.I_2;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.X;

import java.util.Map;

import eh.a_2;

public class CustomMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(X remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Checked first, so a message passing it never reaches the emPushSp branch; messages
        // failing both checks are ignored.
        if (I_2.c(this, remoteMessage)) {
            Log.d("AdobeSDK", "Message handled by Adobe Journey Optimizer.");
        } else if (data.get("emPushSp") != null) {
            Log.d("RelatedDigital", "Message handled by Related Digital.");
            a_2.a(this, remoteMessage);
        }
    }

    @Override
    public void onNewToken(@NonNull String s) {
        String appType = B_2.a("");
        // Any other app type, including null, skips token forwarding.
        if ("dahadaha".equals(appType)) a_2.b(this, s);
    }
}
