/*
 * Encodes values into CBOR bytes held in memory. The root builder owns a ByteArrayOutputStream and
 * the CborEncoder that writes into it. Each add call appends one item straight to that stream.
 * addArray and addMap write a container header and return a child builder that shares the same
 * encoder and comes back to this one from end(). Take the output with build or buildGzip once all
 * containers have been ended.
 */
package au.net.welnorix.cbor;

import au.net.welnorix.cbor.builder.AbstractBuilder;
import au.net.welnorix.cbor.builder.ArrayBuilder;
import au.net.welnorix.cbor.builder.MapBuilder;
import au.net.welnorix.cbor.model.CborItem;
import au.net.welnorix.cbor.model.UuidItem;

import jacob.CborEncoder;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/**
 * The builder class encodes Java objects to CBOR.
 */
public class CborBuilder extends AbstractBuilder<CborBuilder> {
    /**
     * Holds every byte written so far and is the only store of output; build and buildGzip read
     * from it.
     */
    private ByteArrayOutputStream baos;


    public CborBuilder() {
        this(128);
    }

    public CborBuilder(int initialCapacity) {
        // A null parent marks this builder as the root. Children copy their encoder from their
        // parent, so the encoder must be set here before any child is made.
        super(null);
        baos = new ByteArrayOutputStream(initialCapacity);
        this.encoder = new CborEncoder(baos);
    }

    /**
     * Encodes and writes all pre decoded items using this encoder.
     * This can be used to quickly add all items from the input of another
     * {@link CborExtractor}.
     *
     * @param items to encode
     * @return This builder, for call chain continuation
     */
    public CborBuilder encode(List<CborItem> items) {
        // Each item goes through add(CborItem), so tags and nested arrays and maps carried by the
        // items are written too, in list order.
        for (CborItem i : items) {
            add(i);
        }
        return this;
    }

    public byte[] build() {
        try {
            return baos == null ? null : baos.toByteArray();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            if (baos != null) {
                try {
                    baos.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    public byte[] buildGzip() {
        try {
            if (baos == null)
                return null;
            // The 128 extra bytes of capacity leave room for the gzip header and trailer when the
            // data barely compresses.
            ByteArrayOutputStream tmp = new ByteArrayOutputStream(baos.size() + 128);
            GZIPOutputStream out = new GZIPOutputStream(tmp);
            out.write(baos.toByteArray());
            // Closing the gzip stream finishes the compressed data and writes the trailer; reading
            // tmp before this would give an incomplete gzip stream.
            out.close();
            return tmp.toByteArray();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            if (baos != null) {
                try {
                    baos.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    public CborBuilder add(CborItem item) {
        _add(item);
        return this;
    }

    public CborBuilder add(UUID value) {
        // Goes through the item path, so any tag the UuidItem carries is written ahead of its
        // bytes.
        add(new UuidItem(value));
        return this;
    }

    public CborBuilder add(int value) {
        _add(value);
        return this;
    }

    public CborBuilder add(long value) {
        _add(value);
        return this;
    }

    public CborBuilder add(boolean value) {
        _add(value);
        return this;
    }

    public CborBuilder add(float value) {
        _add(value);
        return this;
    }

    public CborBuilder add(double value) {
        _add(value);
        return this;
    }

    public CborBuilder add(String value) {
        _add(value);
        return this;
    }

    public CborBuilder add(byte[] value) {
        _add(value);
        return this;
    }

    public ArrayBuilder<CborBuilder> addArray(int length) {
        try {
            // Writes a definite-length header, and the returned builder's end() writes nothing.
            // Exactly length items must be added before end() is called, e.g.
            // addArray(2).add(1).add(2).end().
            encoder.writeArrayStart(length);
            return new ArrayBuilder<CborBuilder>(this, length);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public ArrayBuilder<CborBuilder> addArray() {
        try {
            // Writes an indefinite-length header; only the matching end() writes the break that
            // closes it.
            encoder.writeArrayStart();
            return new ArrayBuilder<CborBuilder>(this);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public MapBuilder<CborBuilder> addMap() {
        try {
            encoder.writeMapStart();
            return new MapBuilder<CborBuilder>(this);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public MapBuilder<CborBuilder> addMap(int length) {
        try {
            // For a map the length counts key/value pairs, so addMap(1) expects one put call,
            // which writes two items.
            encoder.writeMapStart(length);
            return new MapBuilder<CborBuilder>(this, length);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
