/*
 * Decodes CBOR bytes back into CborItem objects. The static decode wraps the bytes in a stream,
 * adding gzip decompression when the media type asks for it. A CborExtractor then pulls items one
 * at a time with decodeNext until the input runs out. decodeNext peeks at the next type and
 * dispatches on its major type, recursing through decodeArray and decodeMap, so nested structures
 * come back as trees of items. A tag is read first and attached to the item that follows it.
 */
package au.net.welnorix.cbor;

import au.net.welnorix.cbor.model.ArrayItem;
import au.net.welnorix.cbor.model.ByteStringItem;
import au.net.welnorix.cbor.model.CborItem;
import au.net.welnorix.cbor.model.DoubleItem;
import au.net.welnorix.cbor.model.FloatItem;
import au.net.welnorix.cbor.model.HalfFloatItem;
import au.net.welnorix.cbor.model.MapItem;
import au.net.welnorix.cbor.model.NumberItem;
import au.net.welnorix.cbor.model.SimpleItem;
import au.net.welnorix.cbor.model.StringItem;
import au.net.welnorix.cbor.model.UuidItem;

import jacob.CborDecoder;
import jacob.CborType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * The extractor class exposes static methods for decoding CBOR objects.
 */
public class CborExtractor {

    /**
     * Decode a (complete) CBOR sequence.
     *
     * @param bytes CBOR encoded items
     * @return Decoded sequence of items
     */
    public static List<CborItem> decode(byte[] bytes) {
        // Treated as plain CBOR with no decompression.
        return decode(bytes, "application/cbor");
    }

    /**
     * Decode a (complete) CBOR sequence. Content is potentially gzip compressed if
     * the mediaType indicates it.
     *
     * @param bytes CBOR encoded items
     * @return Decoded sequence of items
     */
    public static List<CborItem> decode(byte[] bytes, String mediaType) {
        try {
            InputStream in;
            // The media type is matched ignoring case. Any other value, null included, reads the
            // bytes as they are.
            if ("application/cbor+gzip".equalsIgnoreCase(mediaType)) {
                in = new GZIPInputStream(new ByteArrayInputStream(bytes));
                return new CborExtractor(in).decode();
            }
            else {
                in = new ByteArrayInputStream(bytes);
                return new CborExtractor(in).decode();
            }
        }
        catch (Throwable e) {
            // Runtime exceptions from decoding pass through unchanged; checked ones, such as an
            // invalid gzip header, are wrapped.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads from the stream given to the constructor; decoding consumes that stream, so each item
     * is returned only once.
     */
    private CborDecoder decoder;

    public CborExtractor(InputStream in) {
        decoder = new CborDecoder(in);
    }

    /**
     * Decode all remaining CBOR items until the end of the InputStream is reached.
     *
     * @return The parsed CBOR items
     * @throws RuntimeException Reading or parsing failed
     */
    public List<CborItem> decode() {
        List<CborItem> items = new LinkedList<>();
        while (true) {
            CborItem i = decodeNext();
            // A null from decodeNext means the input ended cleanly between two top-level items.
            if (i == null) {
                break;
            } else {
                items.add(i);
            }
        }
        return items;
    }

    /**
     * Decode the next CBOR item.
     *
     * @return The next {@link CborItem}, or null if the end of the input was reached.
     */
    public CborItem decodeNext() {
        try {
            // -1 means no tag has been read. A tag read in case 6 stays set while the loop goes
            // round to read the tagged item. When several tags come before one item, only the last
            // is kept.
            long tag = -1;
            CborItem item = null;
            while (true) {
                CborType type = decoder.peekType();
                // End of input. If a tag was just read, it is dropped and null is returned.
                if (type == null)
                    break;
                switch (type.getMajorType()) {
                case 0:
                case 1:
                    item = new NumberItem();
                    ((NumberItem) item).setValue(BigInteger.valueOf(decoder.readInt()));
                    break;
                case 2:
                    // A byte string tagged 37 becomes a UuidItem instead of a plain byte string.
                    if (tag == 37) {
                        item = new UuidItem(decoder.readByteString());
                    }
                    else {
                        item = new ByteStringItem(decoder.readByteString());
                    }
                    break;
                case 3:
                    item = new StringItem(decoder.readTextString());
                    break;
                case 4:
                    item = decodeArray();
                    break;
                case 5:
                    item = decodeMap();
                    break;
                case 6:
                    // No item has been read yet, so the loop continues and reads the item that
                    // this tag applies to.
                    tag = decoder.readTag();
                    break;
                case 7:
                    switch (type.getAdditionalInfo()) {
                    // Simple values return at once, so a tag read before them is not attached.
                    case 20:
                        decoder.readBoolean();
                        return SimpleItem.FALSE;
                    case 21:
                        decoder.readBoolean();
                        return SimpleItem.TRUE;
                    case 22:
                        decoder.readNull();
                        return SimpleItem.NULL;
                    case 23:
                        decoder.readUndefined();
                        return SimpleItem.UNDEFINED;
                    case 25:
                        item = new HalfFloatItem((float) decoder.readHalfPrecisionFloat());
                        break;
                    case 26:
                        item = new FloatItem(decoder.readFloat());
                        break;
                    case 27:
                        item = new DoubleItem(decoder.readDouble());
                        break;
                    // The break returned here is how decodeArray and decodeMap find the end of an
                    // indefinite-length container.
                    case 31:
                        decoder.readBreak();
                        return SimpleItem.BREAK;
                    default:
                        throw new Exception("Unsupported simple value " + type.toString());
                    }
                    break;
                default:
                    throw new Exception("Unknown major type " + type.toString());
                }
                if (item != null) {
                    if (!(item instanceof UuidItem)) {
                        // Untagged items receive -1 here. UuidItem is skipped and keeps whatever
                        // tag it was built with.
                        item.setTag((int) tag);
                    }
                    break;
                }
            }
            return item;
        }
        catch (Exception e) {
            // This also wraps the RuntimeExceptions that decodeArray and decodeMap throw for
            // truncated input, so callers see those as the cause.
            throw new RuntimeException(e);
        }
    }

    private CborItem decodeArray() throws Exception {
        // The code treats -1 as an indefinite-length array, which ends at a break item rather than
        // after a count.
        long length = decoder.readArrayLength();
        ArrayItem item = new ArrayItem();
        if (-1 == length) {
            while (true) {
                CborItem next = decodeNext();
                if (next == null) {
                    throw new RuntimeException("Unexpected end of CBOR input while processing array");
                }
                // A break is recognised by its type (major type 7, additional info 31) and is not
                // added to the array.
                if (next.getType().getMajorType() == 7 && next.getType().getAdditionalInfo() == 31) {
                    // Break
                    break;
                }
                item.add(next);
            }
        }
        else {
            // With a definite length, exactly length items are read. For example, a header for 3
            // reads three items, and each of them may itself be a nested container.
            for (int i = 0; i < length; ++i) {
                CborItem next = decodeNext();
                if (next == null) {
                    throw new RuntimeException("Unexpected end of CBOR input while processing array");
                }
                item.add(next);
            }
        }
        return item;
    }

    private CborItem decodeMap() throws Exception {
        long length = decoder.readMapLength();
        MapItem item = new MapItem();
        // An indefinite map ends when a break appears where a key would be; breaks are checked
        // only in key position.
        if (-1 == length) {
            while (true) {
                CborItem key = decodeNext();
                if (key == null) {
                    throw new RuntimeException("Unexpected end of CBOR input while processing map");
                }
                if (key.getType().getMajorType() == 7 && key.getType().getAdditionalInfo() == 31) {
                    // Break
                    break;
                }
                // Each value is read right after its key, so keys and values alternate in the
                // input.
                CborItem val = decodeNext();
                item.put(key, val);
            }
        }
        else {
            for (int i = 0; i < length; ++i) {
                CborItem key = decodeNext();
                if (key == null) {
                    throw new RuntimeException("Unexpected end of CBOR input while processing map");
                }
                CborItem val = decodeNext();
                item.put(key, val);
            }
        }
        return item;
    }

}
