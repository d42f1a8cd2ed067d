/*
 * Base class for every item node. It holds the type each subclass passes in plus an optional
 * integer tag, and defines the shared equality and hashing. toString(indent) starts a recursive
 * walk through _toString, which subclasses override, using indent to turn a level into leading
 * spaces.
 */
package au.net.welnorix.cbor.model;

import jacob.CborType;

public class CborItem
{
  //@formatter:off
  public static final SimpleItem NULL      = SimpleItem.NULL;
  public static final SimpleItem UNDEFINED = SimpleItem.UNDEFINED;
  public static final SimpleItem BREAK     = SimpleItem.BREAK;
  public static final SimpleItem TRUE      = SimpleItem.TRUE;
  public static final SimpleItem FALSE     = SimpleItem.FALSE;
  //@formatter:on

  private int tag = -1;

  protected CborType majorType;

  protected CborItem(CborType majorType)
  {
    this.majorType = majorType;
    this.tag = -1;
  }

  public CborType getType()
  {
    return majorType;
  }

  public void setTag(int tag)
  {
    this.tag = tag;
  }

  public int getTag()
  {
    return tag;
  }

  /**
   * -1 marks "no tag", so setTag(-1) removes a tag and -1 itself cannot be used as a tag.
   */
  public boolean hasTag()
  {
    return tag != -1;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) { return true; }
    // The getClass check makes items of different subclasses unequal even when their type and tag
    // match.
    if (o == null || getClass() != o.getClass()) { return false; }

    CborItem cborItem = (CborItem) o;

    if (tag != cborItem.tag) { return false; }
    return majorType != null ? majorType.equals(cborItem.majorType) : cborItem.majorType == null;
  }

  @Override
  public int hashCode()
  {
    int result = majorType != null ? majorType.hashCode() : 0;
    result = 31 * result + tag;
    return result;
  }

  @Override
  public String toString()
  {
    return toString(0);
  }

  /**
   * indent becomes the step: 0 prints on one line, and a positive value puts each child on its own
   * line with that many extra spaces per level.
   */
  public String toString(int indent)
  {
    StringBuilder sb = new StringBuilder();
    _toString(sb, 0, indent);
    return sb.toString();
  }

  protected void _toString(StringBuilder sb, int level, int step)
  {
  }

  protected static void indent(StringBuilder sb, int level)
  {
    // Level 3 builds the format "%3s" and yields three spaces; a level of 0 or below yields
    // nothing.
    String s = (level > 0 ? String.format("%" + level + "s", " ") : "");
    sb.append(s);
  }
}
