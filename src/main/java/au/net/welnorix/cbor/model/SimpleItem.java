/*
 * Represents five fixed simple values as shared singletons and prints each one by identity. The
 * constructor is private, so these constants are the only instances this code creates, and any tag
 * or value set on one is seen by every holder.
 */
package au.net.welnorix.cbor.model;

import jacob.CborType;

public class SimpleItem extends CborItem
{
  //@formatter:off
  public static final SimpleItem NULL      = new SimpleItem(CborType.valueOf(246));
  public static final SimpleItem UNDEFINED = new SimpleItem(CborType.valueOf(247));
  public static final SimpleItem BREAK     = new SimpleItem(CborType.valueOf(255));
  public static final SimpleItem TRUE      = new SimpleItem(CborType.valueOf(245));
  public static final SimpleItem FALSE     = new SimpleItem(CborType.valueOf(244));
  //@formatter:on

  private int value;

  private SimpleItem(CborType type)
  {
    super(type);
  }

  /**
   * value defaults to 0 and takes part in equals and hashCode.
   */
  public void setValue(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return value;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    if (!super.equals(o)) { return false; }

    SimpleItem that = (SimpleItem) o;

    return value == that.value;

  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    result = 31 * result + value;
    return result;
  }

  @Override
  protected void _toString(StringBuilder sb, int level, int step)
  {
    // Identity checks are enough here because each constant is a distinct instance; a tag, if set,
    // is not printed.
    if (this == NULL)
    {
      sb.append("<null>");
    }
    else if (this == UNDEFINED)
    {
      sb.append("<undefined>");
    }
    else if (this == BREAK)
    {
      sb.append("<break>");
    }
    else if (this == TRUE)
    {
      sb.append("true");
    }
    else if (this == FALSE)
    {
      sb.append("false");
    }
    else
    {
      sb.append("<??>");
    }
  }
}
