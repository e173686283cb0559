/*
 * Static helpers that cast plain objects to an audio-routing listener or a media-parser input
 * reader, forward read and length calls to an input reader, and build a video performance point
 * from width, height and frame rate.
 */
package androidx.preference;

import android.media.AudioRouting;
import android.media.MediaCodecInfo;
import android.media.MediaParser;
import java.io.IOException;

public final /* synthetic */ class PreferenceCategory$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ AudioRouting.OnRoutingChangedListener m(Object obj) {
        // A non-matching object throws ClassCastException, while null passes through unchanged.
        return (AudioRouting.OnRoutingChangedListener) obj;
    }

    public static /* synthetic */ int m(MediaParser.InputReader reader, byte[] buffer, int offset, int length) throws IOException {
        // Any IOException from the reader propagates to the caller unchanged.
        return reader.read(buffer, offset, length);
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ long m(MediaParser.InputReader reader) {
        return reader.getLength();
    }

    /**
     * Same cast rule as the listener helper: a wrong type throws and null passes through.
     */
    public static /* synthetic */ MediaParser.InputReader m_3(Object obj) {
        return (MediaParser.InputReader) obj;
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ MediaCodecInfo.VideoCapabilities.PerformancePoint m(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }
}
