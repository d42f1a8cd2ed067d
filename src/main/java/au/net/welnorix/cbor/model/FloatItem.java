/*
 * Holds a single-precision float as an item node, printed with a trailing f and an optional tag
 * wrapper.
 */
package au.net.welnorix.cbor.model;

import jacob.CborType;

public class FloatItem extends CborItem
{
  private float value;

  public FloatItem()
  {
    super(CborType.valueOf(7, 26));
  }

  public FloatItem(float value)
  {
    super(CborType.valueOf(7, 26));
    this.value = value;
  }

  public void setValue(float value)
  {
    this.value = value;
  }

  public float getValue()
  {
    return value;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    if (!super.equals(o)) { return false; }

    FloatItem floatItem = (FloatItem) o;

    // Float.compare makes NaN equal to NaN and 0.0f unequal to -0.0f.
    return Float.compare(floatItem.value, value) == 0;
  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    // Because -0.0f == +0.0f, both zeros hash to 0; equals still keeps them apart, so they only
    // share a bucket.
    result = 31 * result + (value != +0.0f ? Float.floatToIntBits(value) : 0);
    return result;
  }

  @Override
  protected void _toString(StringBuilder sb, int level, int step)
  {
    sb.append(hasTag() ? getTag() + "(" : "");
    sb.append(value);
    sb.append("f");
    sb.append(hasTag() ? ")" : "");
  }
}
