/*
 * Holds an ordered list of child items as one array node and prints it. The add overloads wrap
 * plain Java values in the matching item class and append them, returning the array so calls can
 * be chained. The typed getters fetch by position and cast the result. Equality and hashing
 * combine the base type and tag with the list, and _toString recurses into each child using the
 * same level-and-step scheme as MapItem.
 */
package au.net.welnorix.cbor.model;

import jacob.CborType;

import java.util.ArrayList;
import java.util.List;

public class ArrayItem extends CborItem
{
  private ArrayList<CborItem> items;

  public ArrayItem()
  {
    super(CborType.valueOf(4, -1));
    items = new ArrayList<>();
  }

  /**
   * count is passed to the type and sets the list's initial capacity; it does not limit how many
   * items can be added, and a negative count makes the ArrayList constructor throw
   * IllegalArgumentException.
   */
  public ArrayItem(int count)
  {
    super(CborType.valueOf(4, count));
    items = new ArrayList<>(count);
  }

  public int size()
  {
    return (items ==null? 0 : items.size());
  }

  /**
   * Throws IndexOutOfBoundsException for an index outside 0..size()-1, and returns null only when
   * null itself was stored at that index.
   */
  public CborItem get(int index)
  {
    return (items == null ? null : items.get(index));
  }

  /**
   * Every typed getter follows this pattern: a stored null comes back as null, while an element of
   * another class makes the cast throw ClassCastException, as getMap on a NumberItem would.
   */
  public MapItem getMap(int index)
  {
    CborItem item = get(index);
    return (item == null ? null : (MapItem) item);
  }

  public ArrayItem getArray(int index)
  {
    CborItem item = get(index);
    return (item == null ? null : (ArrayItem) item);
  }

  public ByteStringItem getByteString(int index)
  {
    CborItem item = get(index);
    return (item == null ? null : (ByteStringItem) item);
  }

  public DoubleItem getDouble(int index)
  {
    CborItem item = get(index);
    return (item == null ? null : (DoubleItem) item);
  }

  public FloatItem getFloat(int index)
  {
    CborItem item = get(index);
    return (item == null ? null : (FloatItem) item);
  }

  public HalfFloatItem getHalfFloat(int index)
  {
    CborItem item = get(index);
    return (item == null ? null : (HalfFloatItem) item);
  }

  public StringItem getString(int index)
  {
    CborItem item = get(index);
    return (item == null ? null : (StringItem) item);
  }

  public NumberItem getNumber(int index)
  {
    CborItem item = get(index);
    return (item == null ? null : (NumberItem) item);
  }

  public UuidItem getUuid(int index)
  {
    CborItem item = get(index);
    return (item == null ? null : (UuidItem) item);
  }

  public SimpleItem getSimple(int index)
  {
    CborItem item = get(index);
    return (item == null ? null : (SimpleItem) item);
  }

  /**
   * Appends at the end, so index order is insertion order; the other add overloads wrap their
   * value and delegate here.
   */
  public ArrayItem add(CborItem item)
  {
    items.add(item);
    return this;
  }

  public ArrayItem add(String value)
  {
    add(new StringItem(value));
    return this;
  }

  public ArrayItem add(int value)
  {
    add(new NumberItem(value));
    return this;
  }

  public ArrayItem add(long value)
  {
    add(new NumberItem(value));
    return this;
  }

  public ArrayItem add(double value)
  {
    add(new DoubleItem(value));
    return this;
  }

  public ArrayItem add(float value)
  {
    add(new FloatItem(value));
    return this;
  }

  /**
   * Adds the shared TRUE or FALSE instance rather than a new item, so tagging that element changes
   * it everywhere it is used.
   */
  public ArrayItem add(boolean value)
  {
    add(value ? TRUE : FALSE);
    return this;
  }

  public ArrayItem add(byte[] value)
  {
    add(new ByteStringItem(value));
    return this;
  }

  /**
   * Returns the live list, not a copy, so changes made through it are seen by size, get, equals
   * and _toString.
   */
  public List<CborItem> getItems()
  {
    return items;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    if (!super.equals(o)) { return false; }

    ArrayItem arrayItem = (ArrayItem) o;

    // List equality is order-sensitive: [1,2] and [2,1] are unequal.
    return items != null ? items.equals(arrayItem.items) : arrayItem.items == null;

  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + (items != null ? items.hashCode() : 0);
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

    // With step 2 at level 0, items 1 and 2 print as "[\r\n  1,\r\n  2\r\n]"; with step 0 they
    // print as "[1,2]". Each child is indented by level+step and passes that level on to its own
    // children, and every element must be non-null because its _toString is called.
    sb.append("[");
    sb.append(step > 0? "\r\n" : "");

    int i = 0;
    for (CborItem item : getItems())
    {
      sb.append(i++ > 0 ? (step > 0 ? ",\r\n" : ",") : "");
      indent(sb, level+step);
      item._toString(sb, level+step, step);
    }

    sb.append(step > 0 ? "\r\n" : "");
    indent(sb, level);
    sb.append("]");

    if (hasTag())
    {
      sb.append(")");
    }
  }
}
