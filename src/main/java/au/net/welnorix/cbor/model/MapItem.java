/*
 * Holds key/value pairs of items as one map node, backed by a HashMap whose lookups rely on the
 * items' own equals and hashCode. The String and long overloads of put and get build a fresh
 * StringItem or NumberItem key, so a lookup finds an entry only when that probe equals the stored
 * key. The typed getters then cast whatever they find. put and remove return the map for chaining,
 * and _toString recurses into keys and values using the same level-and-step scheme as ArrayItem.
 */
package au.net.welnorix.cbor.model;

import jacob.CborType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MapItem extends CborItem
{
  /**
   * Keys are matched by value, so a key must not be changed (for example by setTag) after it is
   * put, or its hash no longer matches its bucket and it can't be found again.
   */
  private HashMap<CborItem, CborItem> items;

  public MapItem()
  {
    super(CborType.valueOf(5, -1));
    items = new HashMap<>();
  }

  /**
   * count is passed to the type and sets the HashMap's initial capacity; it does not cap the
   * number of entries, and a negative count makes the HashMap constructor throw
   * IllegalArgumentException.
   */
  public MapItem(int count)
  {
    super(CborType.valueOf(5, count));
    items = new HashMap<>(count);
  }

  public int size()
  {
    return items == null ? 0 : items.size();
  }

  /**
   * Returns null both when the key is absent and when null was stored as its value.
   */
  public CborItem get(CborItem key)
  {
    return items == null ? null : items.get(key);
  }

  public CborItem get(String key)
  {
    return items == null ? null : items.get(new StringItem(key));
  }

  /**
   * The probe is an untagged NumberItem, and CborItem.equals compares tags, so an entry whose
   * NumberItem key carries a tag is not found through this overload.
   */
  public CborItem get(long key)
  {
    return items == null ? null : items.get(new NumberItem(key));
  }

  /**
   * Every typed getter returns null when nothing is found and throws ClassCastException when the
   * value is of another class, as getMap(1) on a NumberItem value would.
   */
  public MapItem getMap(long key)
  {
    CborItem item = get(key);
    return (item == null ? null : (MapItem) item);
  }

  public ArrayItem getArray(long key)
  {
    CborItem item = get(key);
    return (item == null ? null : (ArrayItem) item);
  }

  public ByteStringItem getByteString(long key)
  {
    CborItem item = get(key);
    return (item == null ? null : (ByteStringItem) item);
  }

  public DoubleItem getDouble(long key)
  {
    CborItem item = get(key);
    return (item == null ? null : (DoubleItem) item);
  }

  public FloatItem getFloat(long key)
  {
    CborItem item = get(key);
    return (item == null ? null : (FloatItem) item);
  }

  public HalfFloatItem getHalfFloat(long key)
  {
    CborItem item = get(key);
    return (item == null ? null : (HalfFloatItem) item);
  }

  public StringItem getString(long key)
  {
    CborItem item = get(key);
    return (item == null ? null : (StringItem) item);
  }

  public NumberItem getNumber(long key)
  {
    CborItem item = get(key);
    return (item == null ? null : (NumberItem) item);
  }

  public UuidItem getUuid(long key)
  {
    CborItem item = get(key);
    return (item == null ? null : (UuidItem) item);
  }

  public SimpleItem getSimple(long key)
  {
    CborItem item = get(key);
    return (item == null ? null : (SimpleItem) item);
  }

  public MapItem getMap(String key)
  {
    CborItem item = get(key);
    return (item == null ? null : (MapItem) item);
  }

  public ArrayItem getArray(String key)
  {
    CborItem item = get(key);
    return (item == null ? null : (ArrayItem) item);
  }

  public ByteStringItem getByteString(String key)
  {
    CborItem item = get(key);
    return (item == null ? null : (ByteStringItem) item);
  }

  public DoubleItem getDouble(String key)
  {
    CborItem item = get(key);
    return (item == null ? null : (DoubleItem) item);
  }

  public FloatItem getFloat(String key)
  {
    CborItem item = get(key);
    return (item == null ? null : (FloatItem) item);
  }

  public HalfFloatItem getHalfFloat(String key)
  {
    CborItem item = get(key);
    return (item == null ? null : (HalfFloatItem) item);
  }

  public StringItem getString(String key)
  {
    CborItem item = get(key);
    return (item == null ? null : (StringItem) item);
  }

  public NumberItem getNumber(String key)
  {
    CborItem item = get(key);
    return (item == null ? null : (NumberItem) item);
  }

  public UuidItem getUuid(String key)
  {
    CborItem item = get(key);
    return (item == null ? null : (UuidItem) item);
  }

  public SimpleItem getSimple(String key)
  {
    CborItem item = get(key);
    return (item == null ? null : (SimpleItem) item);
  }

  /**
   * If an equal key is already present, its value is replaced and the size stays the same.
   */
  public MapItem put(CborItem key, CborItem value)
  {
    items.put(key, value);
    return this;
  }

  /**
   * Removing an absent key leaves the map unchanged and still returns this.
   */
  public MapItem remove(CborItem key)
  {
    items.remove(key);
    return this;
  }


  public MapItem put(String key, CborItem value)
  {
    items.put(new StringItem(key), value);
    return this;
  }

  public MapItem put(String key, String value)
  {
    items.put(new StringItem(key), new StringItem(value));
    return this;
  }

  public MapItem put(String key, UUID value)
  {
    items.put(new StringItem(key), new UuidItem(value));
    return this;
  }

  /**
   * The int and long overloads both build a NumberItem from the same BigInteger, so put("n", 5)
   * and put("n", 5L) store equal values.
   */
  public MapItem put(String key, int value)
  {
    items.put(new StringItem(key), new NumberItem(value));
    return this;
  }

  public MapItem put(String key, long value)
  {
    items.put(new StringItem(key), new NumberItem(value));
    return this;
  }

  public MapItem put(String key, double value)
  {
    items.put(new StringItem(key), new DoubleItem(value));
    return this;
  }

  public MapItem put(String key, float value)
  {
    items.put(new StringItem(key), new FloatItem(value));
    return this;
  }

  public MapItem put(String key, byte[] value)
  {
    items.put(new StringItem(key), new ByteStringItem(value));
    return this;
  }

  /**
   * Stores the shared TRUE or FALSE instance as the value, so tagging it changes it for every
   * holder.
   */
  public MapItem put(String key, boolean value)
  {
    items.put(new StringItem(key), value ? TRUE : FALSE);
    return this;
  }


  /**
   * new NumberItem(key) matches the probe that get(long) builds, so put(7, x) followed by get(7)
   * finds x.
   */
  public MapItem put(long key, CborItem value)
  {
    items.put(new NumberItem(key), value);
    return this;
  }

  public MapItem put(long key, String value)
  {
    items.put(new NumberItem(key), new StringItem(value));
    return this;
  }

  public MapItem put(long key, UUID value)
  {
    items.put(new NumberItem(key), new UuidItem(value));
    return this;
  }

  public MapItem put(long key, int value)
  {
    items.put(new NumberItem(key), new NumberItem(value));
    return this;
  }

  public MapItem put(long key, long value)
  {
    items.put(new NumberItem(key), new NumberItem(value));
    return this;
  }

  public MapItem put(long key, double value)
  {
    items.put(new NumberItem(key), new DoubleItem(value));
    return this;
  }

  public MapItem put(long key, float value)
  {
    items.put(new NumberItem(key), new FloatItem(value));
    return this;
  }

  public MapItem put(long key, byte[] value)
  {
    items.put(new NumberItem(key), new ByteStringItem(value));
    return this;
  }

  public MapItem put(long key, boolean value)
  {
    items.put(new NumberItem(key), (value ? TRUE : FALSE));
    return this;
  }

  /**
   * Returns the live HashMap, not a copy, so changes made through it are seen by every other
   * method.
   */
  public Map<CborItem, CborItem> getItems()
  {
    return items;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    if (!super.equals(o)) { return false; }

    MapItem mapItem = (MapItem) o;

    // Map equality ignores entry order and compares keys and values with their own equals.
    return items != null ? items.equals(mapItem.items) : mapItem.items == null;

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

    sb.append("{");
    sb.append(step > 0 ? "\r\n" : "");

    int i = 0;
    // Iteration follows HashMap order, so printed entries need not appear in insertion order.
    for (CborItem key : items.keySet())
    {
      CborItem value = items.get(key);

      sb.append(i++ > 0 ? (step > 0 ? ",\r\n" : ",") : "");
      indent(sb, level+step);
      key._toString(sb, level+step, step);
      // With step 2 at level 0, the pair 1 to 2 prints as "{\r\n  1: 2\r\n}"; with step 0 it
      // prints as "{1:2}". Every value must be non-null, because its _toString is called.
      sb.append(step > 0? ": " : ":");
      value._toString(sb, level+step, step);
    }

    sb.append(step > 0 ? "\r\n" : "");
    indent(sb, level);
    sb.append("}");

    if (hasTag())
    {
      sb.append(")");
    }
  }
}
