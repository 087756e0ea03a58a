/*
 * Stand-in for the device's speaker (part of the host, used by the start and the tests through
 * robolectric.properties): Robolectric's MediaPlayer plays only media it has been told of, so this shadow tells it
 * of each file or URL the app gives, with the clip's length read from its MPEG-4 header (the backend's reader), or
 * the player's plain default where none can be read. Playback then runs and completes (the completion listener
 * fires) as the main looper's clock passes the clip's length.
 */
package host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import backend.Store;
import backend.StreamApi;

@Implements(MediaPlayer.class)
public class HostSpeaker extends ShadowMediaPlayer {
    @Override
    public void doSetDataSource(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource"); // the path or URL the app gave
        MediaInfo info = new MediaInfo();
        try (InputStream in = name.startsWith("http") ? new URL(name).openStream() : new FileInputStream(name)) {
            info = new MediaInfo((int) (StreamApi.clipSeconds(in.readAllBytes()) * 1000), 0);
        } catch (IOException | Store.StoreException e) {
            // not a file or URL, or not an MPEG-4 clip (the ring tone): the default length
        }
        addMediaInfo(source, info);
        super.doSetDataSource(source);
    }
}
