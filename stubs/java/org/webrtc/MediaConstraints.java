/*
 * Stand-in for the WebRTC library, which is served only with Android-only native code: only the
 * members this app calls. Mandatory and optional key/value constraints; pairs compare by value,
 * so the app can remove one by building an equal pair.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof KeyValuePair)) {
                return false;
            }
            KeyValuePair that = (KeyValuePair) other;
            return key.equals(that.key) && value.equals(that.value);
        }

        @Override
        public int hashCode() {
            return key.hashCode() * 31 + value.hashCode();
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<KeyValuePair>();
    public final List<KeyValuePair> optional = new ArrayList<KeyValuePair>();
}
