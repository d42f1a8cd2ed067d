/*
 * Holds a value for the half-float item type, printed with a trailing hf and an optional tag
 * wrapper; the value itself is kept as a double.
 */
package au.net.welnorix.cbor.model;

import jacob.CborType;

public class HalfFloatItem extends CborItem
{
  /**
   * Stored as a double with no rounding to a narrower precision, so setValue keeps any double
   * exactly as given.
   */
  private double value;

  public HalfFloatItem()
  {
    super(CborType.valueOf(7, 25));
  }

  /**
   * The float argument is widened to double without any change in value.
   */
  public HalfFloatItem(float value)
  {
    super(CborType.valueOf(7, 25));
    this.value = value;
  }

  public void setValue(double value)
  {
    this.value = value;
  }

  public double getValue()
  {
    return value;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    if (!super.equals(o)) { return false; }

    HalfFloatItem that = (HalfFloatItem) o;

    // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, and hashCode folds the same
    // bits to match.
    return Double.compare(that.value, value) == 0;
  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    long temp;
    temp = Double.doubleToLongBits(value);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  @Override
  protected void _toString(StringBuilder sb, int level, int step)
  {
    sb.append(hasTag() ? getTag() + "(" : "");
    sb.append(value);
    sb.append("hf");
    sb.append(hasTag() ? ")" : "");
  }
}
