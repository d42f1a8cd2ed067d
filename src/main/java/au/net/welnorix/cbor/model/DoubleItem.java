/*
 * Holds a double-precision value as an item node, printed with a trailing d and an optional tag
 * wrapper.
 */
package au.net.welnorix.cbor.model;

import jacob.CborType;

public class DoubleItem extends CborItem
{
  private double value;

  public DoubleItem()
  {
    super(CborType.valueOf(7, 27));
  }

  public DoubleItem(double value)
  {
    super(CborType.valueOf(7, 27));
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

    DoubleItem that = (DoubleItem) o;

    // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike ==.
    return Double.compare(that.value, value) == 0;
  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    long temp;
    temp = Double.doubleToLongBits(value);
    // Folds the 64 bits into 32 by XOR-ing the high and low halves, so values that Double.compare
    // finds equal also hash alike.
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  @Override
  protected void _toString(StringBuilder sb, int level, int step)
  {
    sb.append(hasTag() ? getTag() + "(" : "");
    sb.append(value);
    sb.append("d");
    sb.append(hasTag() ? ")" : "");
  }
}
