/*
 * Wraps a UUID's 16 bytes as a CBOR byte string (major type 2) under tag 37. Equality and hash
 * combine the base item's result with the byte content. The text form prints the tag around the
 * UUID, or around hex when the length is not 16.
 */
package au.net.welnorix.cbor.model;

import jacob.CborType;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * A UUID as a 16-byte string under tag 37. The tag is set here and the extractor leaves it alone.
 */
public class UuidItem extends CborItem
{
  private byte[] bytes;

  public UuidItem(UUID value)
  {
    // ByteBuffer writes big-endian, so the most significant half fills bytes 0 to 7 and the least
    // significant half fills bytes 8 to 15; _toString reads them back in the same order.
    this(ByteBuffer.allocate(16)
        .putLong(value.getMostSignificantBits())
        .putLong(value.getLeastSignificantBits())
        .array());
  }

  public UuidItem(byte[] bytes)
  {
    super(CborType.valueOf(2, bytes.length));
    this.bytes = bytes;
    setTag(37);
  }

  public byte[] getBytes()
  {
    return bytes;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    if (!super.equals(o)) { return false; }

    UuidItem that = (UuidItem) o;

    return Arrays.equals(bytes, that.bytes);
  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + Arrays.hashCode(bytes);
    return result;
  }

  @Override
  protected void _toString(StringBuilder sb, int level, int step)
  {
    sb.append(getTag());
    sb.append("(");
    // Only 16 bytes can become a UUID again; any other length from the byte[] constructor prints
    // as hex, e.g. bytes 0x0a 0xff give '0x0aff'.
    if (bytes.length == 16)
    {
      ByteBuffer buffer = ByteBuffer.wrap(bytes);
      sb.append(new UUID(buffer.getLong(), buffer.getLong()));
    }
    else
    {
      sb.append("'0x");
      for (byte b : bytes)
      {
        sb.append(String.format("%02x", b));
      }
      sb.append("'");
    }
    sb.append(")");
  }
}
