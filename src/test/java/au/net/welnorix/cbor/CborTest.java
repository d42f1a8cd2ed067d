/*
 * Builds one CBOR map holding every kind of item the builder takes, encodes it with CborBuilder,
 * decodes it with CborExtractor, and checks that the result equals a freshly built copy and that
 * the typed getters read it back. A second test checks that decode throws on input that is cut
 * short, malformed, wrongly compressed or unsupported.
 */
package au.net.welnorix.cbor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import au.net.welnorix.cbor.model.ArrayItem;
import au.net.welnorix.cbor.model.CborItem;
import au.net.welnorix.cbor.model.MapItem;
import au.net.welnorix.cbor.model.NumberItem;

import java.util.List;
import java.util.UUID;

import org.junit.Test;

public class CborTest {

    /**
     * Fixed, so that the two calls to event() put equal UUIDs in their maps.
     */
    private static final UUID ID = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");

    /**
     * Called once to encode and once to compare, so the equality check needs items to be equal by
     * value, not by identity. The values span both ends of the long range, negative and fractional
     * numbers, bytes, a UUID, a tagged number, and nested arrays and maps, one of them keyed by an
     * integer.
     */
    private static MapItem event() {
        NumberItem time = new NumberItem(1700000000L);
        // Tagged by hand; the check on map.getNumber("T") shows the tag survives the round trip.
        time.setTag(1);
        return new MapItem()
            .put("name", "Loaded")
            .put("count", 42)
            .put("offset", -1000)
            .put("odometer", Long.MAX_VALUE)
            .put("lowest", Long.MIN_VALUE)
            .put("speed", 61.5f)
            .put("lat", -33.865143)
            .put("photo", new byte[] {1, 2, (byte) 0xff})
            .put("id", ID)
            .put("T", time)
            .put("stops", new ArrayItem().add(1).add("two").add(new ArrayItem().add(3.25)))
            .put("gps", new MapItem().put("ok", true).put(7, "seven"));
    }

    @Test
    public void mapRoundTripsThroughBuilderAndExtractor() {
        byte[] bytes = new CborBuilder().add(event()).build();

        List<CborItem> items = CborExtractor.decode(bytes);

        assertEquals(1, items.size());
        MapItem map = (MapItem) items.get(0);
        assertEquals(event(), map);
        assertEquals("Loaded", map.getString("name").getValue());
        assertEquals(Long.MIN_VALUE, map.getNumber("lowest").longValue());
        // The UUID comes back with tag 37 though event() sets no tag on it, so encoding or
        // decoding adds it.
        assertEquals(37, map.getUuid("id").getTag());
        assertEquals(1, map.getNumber("T").getTag());
        assertEquals("two", map.getArray("stops").getString(1).getValue());
        assertEquals("seven", map.getMap("gps").getString(7).getValue());
    }

    /**
     * The timeout fails the test if a decode of bad input never returns.
     */
    @Test(timeout = 10000)
    public void truncatedOrMalformedInputFails() {
        RuntimeException shortArray = assertThrows(RuntimeException.class,
            () -> CborExtractor.decode(new byte[] {(byte) 0x83, 0x01}));
        // Only the end of the message is checked, so any prefix added to it does not break the
        // test.
        assertTrue(shortArray.getMessage().endsWith("Unexpected end of CBOR input while processing array"));

        assertThrows(RuntimeException.class,
            () -> CborExtractor.decode(new byte[] {0x64, 0x49, 0x45}));
        // Two bytes given with the gzip content type go down the decompressing path and must fail
        // there.
        assertThrows(RuntimeException.class,
            () -> CborExtractor.decode(new byte[] {1, 2}, "application/cbor+gzip"));
        // simple(0), which this library has no item for
        assertThrows(RuntimeException.class,
            () -> CborExtractor.decode(new byte[] {(byte) 0xe0}));
    }
}
