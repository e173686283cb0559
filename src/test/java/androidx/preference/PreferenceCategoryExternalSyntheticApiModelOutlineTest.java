/*
 * Calls the static helpers of PreferenceCategory$$ExternalSyntheticApiModelOutline0 with a
 * hand-made MediaParser.InputReader, with null and wrongly typed arguments, and with
 * PerformancePoint dimensions. Results are checked by equality, by identity or by the expected
 * exception.
 */
package androidx.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint;
import android.media.MediaParser;
import java.io.IOException;
import org.junit.Test;

public class PreferenceCategoryExternalSyntheticApiModelOutlineTest {

    @Test
    public void readsThroughInputReader() throws IOException {
        // The reader writes 7 at the offset it is given and reports one byte read. It gives 0 as
        // its position and -1 as its length.
        MediaParser.InputReader reader = new MediaParser.InputReader() {
            @Override
            public int read(byte[] buffer, int offset, int readLength) {
                buffer[offset] = 7;
                return 1;
            }

            @Override
            public long getPosition() {
                return 0;
            }

            @Override
            public long getLength() {
                return -1;
            }
        };
        byte[] buffer = new byte[4];
        // A four-byte buffer is passed with offset 2 and length 2. Finding 7 at index 2 then shows
        // that the offset reached the reader.
        assertEquals(1, PreferenceCategory$$ExternalSyntheticApiModelOutline0.m(reader, buffer, 2, 2));
        assertEquals(7, buffer[2]);
        // -1 is the value the reader's getLength returns.
        assertEquals(-1, PreferenceCategory$$ExternalSyntheticApiModelOutline0.m(reader));
        assertSame(reader, PreferenceCategory$$ExternalSyntheticApiModelOutline0.m_3(reader));
    }

    @Test
    public void castsPassNullAndRejectOtherTypes() {
        assertNull(PreferenceCategory$$ExternalSyntheticApiModelOutline0.m_3(null));
        assertNull(PreferenceCategory$$ExternalSyntheticApiModelOutline0.m((Object) null));
        // A String passed where a reader or listener is expected must raise ClassCastException,
        // while null passes through.
        assertThrows(ClassCastException.class, () -> PreferenceCategory$$ExternalSyntheticApiModelOutline0.m_3("reader"));
        assertThrows(ClassCastException.class, () -> PreferenceCategory$$ExternalSyntheticApiModelOutline0.m((Object) "listener"));
    }

    @Test
    public void buildsPerformancePoint() {
        // assertEquals compares by value, so any equal PerformancePoint passes, not only the same
        // instance.
        assertEquals(new PerformancePoint(1920, 1080, 30),
                PreferenceCategory$$ExternalSyntheticApiModelOutline0.m(1920, 1080, 30));
    }
}
