/*
 * Wraps a byte array as an item node that is compared by content and printed as quoted hex, with
 * an optional tag prefix.
 */
package au.net.welnorix.cbor.model;

import jacob.CborType;

import java.util.Arrays;

public class ByteStringItem extends CborItem
{
  private byte[] value;

  /**
   * Leaves value null, so setValue must be called before _toString, which loops over the array.
   */
  public ByteStringItem()
  {
    super(CborType.valueOf(2, -1));
  }

  public ByteStringItem(byte[] value)
  {
    // A null array throws NullPointerException here because of value.length.
    super(CborType.valueOf(2, value.length));
    this.value = value;
  }

  public void setValue(byte[] value)
  {
    this.value = value;
  }

  public byte[] getValue()
  {
    return value;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    if (!super.equals(o)) { return false; }

    ByteStringItem that = (ByteStringItem) o;

    // Compares contents, not array identity, and hashCode uses Arrays.hashCode to match.
    return Arrays.equals(value, that.value);
  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + Arrays.hashCode(value);
    return result;
  }

  @Override
  protected void _toString(StringBuilder sb, int level, int step)
  {
    if (hasTag())
    {
      sb.append(getTag());
      sb.append("(");
    }

    sb.append("'0x");
    for (byte b : value)
    {
      // Every byte, negative ones included, prints as two lowercase hex digits: {1, -1} gives
      // '0x01ff'.
      sb.append(String.format("%02x", b));
    }
    sb.append("'");

    if (hasTag())
    {
      sb.append(")");
    }
  }
}
