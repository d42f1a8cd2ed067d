/*
 * Stand-in for the CBOR encoder of the jacob library, which no registry serves here. It writes
 * CBOR (RFC 8949) items to an OutputStream, each in its shortest form. Only the members the
 * project calls.
 */
package jacob;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class CborEncoder {
    private final OutputStream out;

    public CborEncoder(OutputStream out) {
        this.out = out;
    }

    /** Major type 0 for a value of zero or more, major type 1 (-1 - n) for a negative one. */
    public void writeInt(long value) throws IOException {
        if (value < 0) {
            writeHead(1, -1 - value);
        } else {
            writeHead(0, value);
        }
    }

    public void writeBoolean(boolean value) throws IOException {
        out.write(value ? 0xf5 : 0xf4);
    }

    public void writeNull() throws IOException {
        out.write(0xf6);
    }

    public void writeUndefined() throws IOException {
        out.write(0xf7);
    }

    public void writeBreak() throws IOException {
        out.write(0xff);
    }

    public void writeTag(long tag) throws IOException {
        writeHead(6, tag);
    }

    public void writeHalfPrecisionFloat(float value) throws IOException {
        int half = halfOf(value);
        out.write(0xf9);
        out.write(half >>> 8);
        out.write(half);
    }

    public void writeFloat(float value) throws IOException {
        out.write(0xfa);
        writeBytes(Float.floatToIntBits(value), 4);
    }

    public void writeDouble(double value) throws IOException {
        out.write(0xfb);
        writeBytes(Double.doubleToLongBits(value), 8);
    }

    public void writeByteString(byte[] value) throws IOException {
        writeHead(2, value.length);
        out.write(value);
    }

    public void writeTextString(String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeHead(3, bytes.length);
        out.write(bytes);
    }

    /** An array of unknown length, closed by {@link #writeBreak()}. */
    public void writeArrayStart() throws IOException {
        out.write(0x9f);
    }

    public void writeArrayStart(int length) throws IOException {
        writeHead(4, length);
    }

    /** A map of unknown length, closed by {@link #writeBreak()}. */
    public void writeMapStart() throws IOException {
        out.write(0xbf);
    }

    public void writeMapStart(int length) throws IOException {
        writeHead(5, length);
    }

    /** The initial byte with the argument in the fewest following bytes; the argument is unsigned. */
    private void writeHead(int majorType, long argument) throws IOException {
        int major = majorType << 5;
        if (argument >= 0 && argument < 24) {
            out.write(major | (int) argument);
        } else if (argument >= 0 && argument <= 0xffL) {
            out.write(major | 24);
            writeBytes(argument, 1);
        } else if (argument >= 0 && argument <= 0xffffL) {
            out.write(major | 25);
            writeBytes(argument, 2);
        } else if (argument >= 0 && argument <= 0xffffffffL) {
            out.write(major | 26);
            writeBytes(argument, 4);
        } else {
            out.write(major | 27);
            writeBytes(argument, 8);
        }
    }

    private void writeBytes(long value, int count) throws IOException {
        for (int shift = (count - 1) * 8; shift >= 0; shift -= 8) {
            out.write((int) (value >>> shift));
        }
    }

    /** IEEE 754 binary16, rounded to nearest even; too large becomes infinity, too small zero or subnormal. */
    static int halfOf(float value) {
        int bits = Float.floatToIntBits(value);
        int sign = (bits >>> 16) & 0x8000;
        int exponent = (bits >>> 23) & 0xff;
        int mantissa = bits & 0x7fffff;
        if (exponent == 0xff) {
            return sign | 0x7c00 | (mantissa != 0 ? 0x200 : 0);
        }
        int halfExponent = exponent - 127 + 15;
        if (halfExponent >= 0x1f) {
            return sign | 0x7c00;
        }
        if (halfExponent <= 0) {
            if (halfExponent < -10) {
                return sign;
            }
            mantissa |= 0x800000;
            int shift = 14 - halfExponent;
            int half = mantissa >>> shift;
            int rest = mantissa & ((1 << shift) - 1);
            int halfway = 1 << (shift - 1);
            if (rest > halfway || (rest == halfway && (half & 1) != 0)) {
                half++;
            }
            return sign | half;
        }
        int half = (halfExponent << 10) | (mantissa >>> 13);
        int rest = mantissa & 0x1fff;
        if (rest > 0x1000 || (rest == 0x1000 && (half & 1) != 0)) {
            half++;
        }
        return sign | half;
    }
}
