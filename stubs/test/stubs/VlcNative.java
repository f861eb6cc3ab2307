/*
 * Stand-in for libVLC's native side (the player engine and its video output, a device), which
 * cannot load here: Robolectric shadows, applied through robolectric.properties, that make the
 * video output's attachViews/detachViews no-ops and keep the little state that the native player
 * would (media options, play/pause, time, length, subtitle delay and slaves). Events are driven as the
 * native side drives them, through MediaPlayer's event dispatch (fire).
 */
package stubs;

import android.net.Uri;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class VlcNative {
    private VlcNative() {}

    /** Media options as the native media would keep them. */
    public static final List<String> options = new ArrayList<>();

    @Implements(value = Media.class, isInAndroidSdk = false)
    public static class MediaShadow {
        @Implementation protected void nativeAddOption(String option) { options.add(option); }
    }

    @Implements(value = MediaPlayer.class, isInAndroidSdk = false)
    public static class Player {
        public boolean playing;
        public long time, length, spuDelay;
        public final List<String> slaves = new ArrayList<>();

        @Implementation protected void attachViews(VLCVideoLayout l, DisplayManager d, boolean subtitles, boolean textureView) { }
        @Implementation protected void detachViews() { }
        @Implementation protected void nativePlay() { playing = true; }
        @Implementation protected void pause() { playing = false; }
        @Implementation protected boolean isPlaying() { return playing; }
        @Implementation protected long nativeSetTime(long t, boolean fast) { time = t; return t; }
        @Implementation protected long getTime() { return time; }
        @Implementation protected long getLength() { return length; }
        @Implementation protected long nativeGetSpuDelay() { return spuDelay; }
        @Implementation protected boolean nativeSetSpuDelay(long d) { spuDelay = d; return true; }
        @Implementation protected boolean nativeAddSlave(int type, String location, boolean select) { return slaves.add(location); }
    }

    /** Dispatches an event of that type (MediaPlayer.Event) as the native side does. */
    public static void fire(MediaPlayer mp, int type, long arg1, float argf1) throws Exception {
        Class<?> c = mp.getClass().getSuperclass();
        Method m = c.getDeclaredMethod("dispatchEventFromNative", int.class, long.class, long.class, float.class, String.class);
        m.setAccessible(true);
        m.invoke(mp, type, arg1, 0L, argf1, null);
    }
}
