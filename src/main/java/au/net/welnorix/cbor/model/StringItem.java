package au.net.welnorix.cbor.model;

import jacob.CborType;

public class StringItem extends CborItem
{
  private String value;

  public StringItem(String value)
  {
    // CBOR major type 3 (text string). Like NumberItem it carries no length, so a key built for a
    // lookup equals the decoded one.
    super(CborType.valueOf(3, -1));
    this.value = value;
  }

  public String getValue()
  {
    return value;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) { return true; }
    if (o == null || getClass() != o.getClass()) { return false; }
    if (!super.equals(o)) { return false; }

    StringItem that = (StringItem) o;

    // A null value equals only another null value; hashCode hashes it as 0 to match.
    return value != null ? value.equals(that.value) : that.value == null;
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
    // With a tag the output reads tag("text"); without one, just "text".
    sb.append(hasTag() ? getTag() + "(" : "");
    sb.append("\"");
    sb.append(value);
    sb.append("\"");
    sb.append(hasTag() ? ")" : "");
  }
}
