// Stand-in for Firebase's RemoteMessage: a push message's data, Parcelable so it can travel as
// an Intent extra.
package com.google.firebase.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage implements Parcelable {
    private final Map<String, String> data;

    /**
     * Firebase builds messages through RemoteMessage.Builder; this public map constructor exists
     * only here.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as a count, then key and value strings, not as the Bundle Firebase's class
        // parcels.
        dest.writeInt(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public static final Parcelable.Creator<RemoteMessage> CREATOR = new Parcelable.Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel source) {
            int size = source.readInt();
            Map<String, String> data = new LinkedHashMap<>();
            for (int i = 0; i < size; i++) {
                data.put(source.readString(), source.readString());
            }
            return new RemoteMessage(data);
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };
}
