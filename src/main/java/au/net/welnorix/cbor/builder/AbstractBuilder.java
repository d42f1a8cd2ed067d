/*
 * Holds the encoding logic shared by the root builder and the array and map builders. Each builder
 * carries the CborEncoder it writes to and a parent of type T, which subclasses hand back from
 * end() so chained calls can climb out of nested containers. The typed _add helpers write one
 * value each and turn checked encoder errors into RuntimeException. _add(CborItem) writes a
 * decoded item tree back out, recursing through arrays and maps.
 */
package au.net.welnorix.cbor.builder;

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

import jacob.CborEncoder;

import java.util.Map;

public class AbstractBuilder<T> {
    /**
     * Shared by a builder and all its children, so they all append to the same output in call
     * order.
     */
    protected CborEncoder encoder;
    /**
     * Null for the root builder; otherwise the builder that end() returns to.
     */
    protected T parent;

    public AbstractBuilder(T parent) {
        this.parent = parent;
    }

    protected void _add(int value) {
        try {
            encoder.writeInt(value);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void _add(long value) {
        try {
            encoder.writeInt(value);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void _add(boolean value) {
        try {
            encoder.writeBoolean(value);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void _add(float value) {
        try {
            encoder.writeFloat(value);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void _add(double value) {
        try {
            encoder.writeDouble(value);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void _add(String value) {
        try {
            encoder.writeTextString(value);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void _add(byte[] value) {
        try {
            encoder.writeByteString(value);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The tag is written before the item body. This matches the decoder, which reads a tag and
     * then the item it applies to.
     */
    public void _add(CborItem item) {
        try {
            if (item.hasTag()) {
                encoder.writeTag(item.getTag());
            }
            switch (item.getType().getMajorType()) {
            case 0:
            case 1:
                // Positive and negative integers share this path and are written from the item's
                // long value.
                encoder.writeInt(((NumberItem) item).longValue());
                break;
            case 2:
                // A byte string with tag 37 is cast to UuidItem, and its bytes come from that item
                // rather than from a ByteStringItem.
                if (item.getTag() == 37) {
                    // UUID handled by byte string
                    encoder.writeByteString(((UuidItem) item).getBytes());
                }
                else {
                    encoder.writeByteString(((ByteStringItem) item).getValue());
                }
                break;
            case 3:
                encoder.writeTextString(((StringItem) item).getValue());
                break;
            case 4:
                _encodeArray((ArrayItem) item);
                break;
            case 5:
                _encodeMap((MapItem) item);
                break;
            case 6:
                break; // do nothing, handled already outside of switch block
            case 7:
                switch (item.getType().getAdditionalInfo()) {
                case 20:
                case 21:
                    // Only the SimpleItem.TRUE instance is written as true; any other item with
                    // additional info 20 or 21 is written as false.
                    encoder.writeBoolean(item == SimpleItem.TRUE);
                    break;
                case 22:
                    encoder.writeNull();
                    break;
                case 23:
                    encoder.writeUndefined();
                    break;
                case 25:
                    encoder.writeHalfPrecisionFloat((float) ((HalfFloatItem) item).getValue());
                    break;
                case 26:
                    encoder.writeFloat(((FloatItem) item).getValue());
                    break;
                case 27:
                    encoder.writeDouble(((DoubleItem) item).getValue());
                    break;
                case 31:
                    encoder.writeBreak();
                    break;
                }
                break;
            default:
                throw new Exception("Unknown major type " + item.getType().toString());
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void _encodeArray(ArrayItem item) throws Exception {
        // Arrays are always written with a definite length taken from the item count. An array
        // decoded from indefinite-length input is therefore re-encoded as definite: three items
        // give a header for 3 and no break.
        encoder.writeArrayStart(item.getItems().size());
        for (CborItem i : item.getItems()) {
            _add(i);
        }
    }

    private void _encodeMap(MapItem item) throws Exception {
        // Maps follow the same rule: the header counts entries. Each entry is written as key then
        // value, in the iteration order of the map returned by getItems.
        encoder.writeMapStart(item.getItems().size());
        Map<CborItem, CborItem> items = item.getItems();
        for (CborItem key : items.keySet()) {
            _add(key);
            _add(items.get(key));
        }
    }

}
