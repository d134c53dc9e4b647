/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm), which no registry serves:
 * only the members the app calls. register() hands out a new token for a sender id, as the GCM service would.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
    private static final String TAG = "GoogleCloudMessaging";

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context m_context;

    private GoogleCloudMessaging(Context context)
    {
        m_context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context)
    {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Builds its token locally from the package name, the sender ids and a random UUID, whereas
     * real GCM obtains one from Google's service; here it fails only on a null or empty sender id.
     */
    public String register(String... senderIds) throws IOException
    {
        for (String senderId : senderIds)
        {
            if (senderId == null || senderId.isEmpty())
            {
                Log.i(TAG, "register refused: INVALID_SENDER");
                throw new IOException("INVALID_SENDER");
            }
        }
        String token = m_context.getPackageName() + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
        Log.i(TAG, "register " + String.join(",", senderIds) + " token " + token);
        return token;
    }

    public String getMessageType(Intent intent)
    {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
