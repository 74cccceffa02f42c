/*
 * Hands Firebase Cloud Messaging events to native code through JNI. A new registration token is
 * passed straight on, and each data message's payload map is unpacked into named fields. An agent
 * URL is also built, and all of these go out in a single native call.
 */
package com.belsavex.medmbp.diary;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belsavex.logger.Logger;

import java.util.Map;

public class GcmListenerService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        setGCMRegistrationID(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();

        Map<String, String> data = message.getData();
        String agentUrl = null;
        String medical_record = data.get("medical_record");
        String messageText = data.get("message");
        String occurred_at = data.get("occurred_at");
        String state = data.get("state");

        Logger.str("Received push message: " + messageText + " From: " + from);
        Logger.str("Bundle: " + data);

        if (data.get("protocol") != null && data.get("host") != null) {
            agentUrl = data.get("protocol") + data.get("host");
            if (data.get("port") != null) {
                agentUrl += ":" + data.get("port");
            }
        }
        // Absent payload keys reach native code as null, and agentUrl stays null unless both
        // protocol and host are present.
        onGCMMessageReceived(data.get("tag"), messageText, agentUrl, data.get("observer"), medical_record, occurred_at, state);
    }

    static native void setGCMRegistrationID(String GCMRegistrationID);
    private static native boolean onGCMMessageReceived(String tag, String message, String agent_url, String observer, String medical_record, String occurred_at, String state);
}
