/*
 * Stand-in for the CBOR decoder of the jacob library, which no registry serves here. It reads
 * CBOR (RFC 8949) items from an InputStream: peekType() tells what comes next, and each read
 * method takes one item of that kind, failing with an IOException on input that ends early or
 * is of another kind. Only the members the project calls.
 */
package jacob;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

public class CborDecoder {
    private final PushbackInputStream in;

    public CborDecoder(InputStream in) {
        this.in = new PushbackInputStream(in, 1);
    }

    /** The type of the next item, without taking it, or null at the end of the input. */
    public CborType peekType() throws IOException {
        int initialByte = in.read();
        if (initialByte < 0) {
            return null;
        }
        in.unread(initialByte);
        return CborType.valueOf(initialByte);
    }

    /** An integer of major type 0, or of major type 1 as -1 - n. */
    public long readInt() throws IOException {
        int initialByte = readByte();
        int major = initialByte >>> 5;
        if (major != 0 && major != 1) {
            throw new IOException("Expected an integer, found " + CborType.valueOf(initialByte));
        }
        long argument = readArgument(initialByte);
        return major == 0 ? argument : -1 - argument;
    }

    public long readTag() throws IOException {
        return readArgument(expect(6));
    }

    public byte[] readByteString() throws IOException {
        return readString(2);
    }

    public String readTextString() throws IOException {
        return new String(readString(3), StandardCharsets.UTF_8);
    }

    /** The number of elements, or -1 for an array of unknown length. */
    public long readArrayLength() throws IOException {
        return readLength(expect(4));
    }

    /** The number of pairs, or -1 for a map of unknown length. */
    public long readMapLength() throws IOException {
        return readLength(expect(5));
    }

    public boolean readBoolean() throws IOException {
        int initialByte = readByte();
        if (initialByte != 0xf4 && initialByte != 0xf5) {
            throw new IOException("Expected a boolean, found " + CborType.valueOf(initialByte));
        }
        return initialByte == 0xf5;
    }

    public void readNull() throws IOException {
        expectByte(0xf6, "null");
    }

    public void readUndefined() throws IOException {
        expectByte(0xf7, "undefined");
    }

    public void readBreak() throws IOException {
        expectByte(0xff, "break");
    }

    public double readHalfPrecisionFloat() throws IOException {
        expectByte(0xf9, "half-precision float");
        int half = (int) readUnsigned(2);
        int exponent = (half >>> 10) & 0x1f;
        int mantissa = half & 0x3ff;
        double value;
        if (exponent == 0) {
            value = mantissa * Math.pow(2, -24);
        } else if (exponent == 0x1f) {
            value = mantissa == 0 ? Double.POSITIVE_INFINITY : Double.NaN;
        } else {
            value = (1 + mantissa / 1024.0) * Math.pow(2, exponent - 15);
        }
        return (half & 0x8000) != 0 ? -value : value;
    }

    public float readFloat() throws IOException {
        expectByte(0xfa, "single-precision float");
        return Float.intBitsToFloat((int) readUnsigned(4));
    }

    public double readDouble() throws IOException {
        expectByte(0xfb, "double-precision float");
        return Double.longBitsToDouble(readUnsigned(8));
    }

    private byte[] readString(int majorType) throws IOException {
        long length = readLength(expect(majorType));
        if (length >= 0) {
            return readBytes(length);
        }
        // Unknown length: definite-length chunks of the same major type until a break.
        java.io.ByteArrayOutputStream chunks = new java.io.ByteArrayOutputStream();
        while (true) {
            CborType next = peekType();
            if (next == null) {
                throw new EOFException("Unexpected end of CBOR input in a string of unknown length");
            }
            if (next.getMajorType() == 7 && next.getAdditionalInfo() == 31) {
                readBreak();
                return chunks.toByteArray();
            }
            long chunk = readLength(expect(majorType));
            if (chunk < 0) {
                throw new IOException("Nested string of unknown length");
            }
            chunks.write(readBytes(chunk));
        }
    }

    private int expect(int majorType) throws IOException {
        int initialByte = readByte();
        if (initialByte >>> 5 != majorType) {
            throw new IOException("Expected major type " + majorType + ", found " + CborType.valueOf(initialByte));
        }
        return initialByte;
    }

    private void expectByte(int expected, String what) throws IOException {
        int initialByte = readByte();
        if (initialByte != expected) {
            throw new IOException("Expected " + what + ", found " + CborType.valueOf(initialByte));
        }
    }

    private long readLength(int initialByte) throws IOException {
        return (initialByte & 0x1f) == 31 ? -1 : readArgument(initialByte);
    }

    private long readArgument(int initialByte) throws IOException {
        int info = initialByte & 0x1f;
        if (info < 24) {
            return info;
        }
        switch (info) {
        case 24:
            return readUnsigned(1);
        case 25:
            return readUnsigned(2);
        case 26:
            return readUnsigned(4);
        case 27:
            return readUnsigned(8);
        default:
            throw new IOException("Invalid additional info " + info + " in " + CborType.valueOf(initialByte));
        }
    }

    private long readUnsigned(int count) throws IOException {
        long value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | readByte();
        }
        return value;
    }

    private byte[] readBytes(long length) throws IOException {
        if (length > Integer.MAX_VALUE) {
            throw new IOException("String too long: " + length);
        }
        byte[] bytes = new byte[(int) length];
        int read = 0;
        while (read < bytes.length) {
            int n = in.read(bytes, read, bytes.length - read);
            if (n < 0) {
                throw new EOFException("Unexpected end of CBOR input");
            }
            read += n;
        }
        return bytes;
    }

    private int readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("Unexpected end of CBOR input");
        }
        return b;
    }
}
