/*
 * Holds an integer of any size as an item node backed by BigInteger. A tag of 1 makes it print as
 * a formatted date-time instead of a number.
 */
package au.net.welnorix.cbor.model;

import jacob.CborType;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NumberItem extends CborItem
{
  private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

  private BigInteger value;

  public NumberItem()
  {
    super(CborType.valueOf(0, -1));
  }

  public NumberItem(long value)
  {
    // A long converts to BigInteger exactly; the no-arg constructor leaves value null, so setValue
    // must come before the narrowing getters or _toString.
    super(CborType.valueOf(0, -1));
    this.value = BigInteger.valueOf(value);
  }

  public void setValue(BigInteger value)
  {
    this.value = value;
  }

  /**
   * shortValue, intValue and longValue keep only the low bits: a value of 65537 gives shortValue
   * 1.
   */
  public short shortValue() { return value.shortValue(); }

  public int intValue()
  {
    return value.intValue();
  }

  public long longValue()
  {
    return value.longValue();
  }

  public BigInteger getValue()
  {
    return value;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    if (!super.equals(o)) { return false; }

    NumberItem number = (NumberItem) o;

    return value != null ? value.equals(number.value) : number.value == null;

  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + (value != null ? value.hashCode() : 0);
    return result;
  }

  @Override
  protected void _toString(StringBuilder sb, int level, int step)
  {
    // Tag 1: epoch-based date/time, printed with a colon in the zone offset
    if (getTag() == 1)
    {
      // The value is taken as seconds and multiplied by 1000 for Date's milliseconds, then
      // formatted in the JVM's default zone.
      String s = df.format(new Date(value.longValue() * 1000L));
      // Z writes the offset as, for example, +1000; splitting off the last two characters and
      // inserting a colon turns it into +10:00. The tag number is not printed in this branch.
      sb.append(s.substring(0, s.length() - 2));
      sb.append(":");
      sb.append(s.substring(s.length() - 2));
    }
    else
    {
      sb.append(hasTag() ? getTag() + "(" : "");
      sb.append(value);
      sb.append(hasTag() ? ")" : "");
    }
  }
}
