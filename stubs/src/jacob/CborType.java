/*
 * Stand-in for the CBOR type of the jacob library, which no registry serves here: a major type
 * (0-7) with its additional information, as read from or written to an item's initial byte
 * (RFC 8949, section 3). Only the members the project calls.
 */
package jacob;

public final class CborType {
    private final int majorType;
    private final int additionalInfo;

    private CborType(int majorType, int additionalInfo) {
        this.majorType = majorType;
        this.additionalInfo = additionalInfo;
    }

    /** From an initial byte: the top three bits are the major type, the low five the additional information. */
    public static CborType valueOf(int initialByte) {
        return new CborType((initialByte & 0xff) >>> 5, initialByte & 0x1f);
    }

    /** A major type with its additional information, or with -1 where a length is not known. */
    public static CborType valueOf(int majorType, int additionalInfo) {
        return new CborType(majorType, additionalInfo);
    }

    public int getMajorType() {
        return majorType;
    }

    public int getAdditionalInfo() {
        return additionalInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CborType)) {
            return false;
        }
        CborType other = (CborType) o;
        return majorType == other.majorType && additionalInfo == other.additionalInfo;
    }

    @Override
    public int hashCode() {
        return 31 * majorType + additionalInfo;
    }

    @Override
    public String toString() {
        return "major type " + majorType + ", additional info " + additionalInfo;
    }
}
