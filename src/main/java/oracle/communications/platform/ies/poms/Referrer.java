/*
 * Holds three strings fixed at construction: a referrer getter, a reference getter and a reference
 * setter, each returned unchanged by its accessor. toString prints them on separate tab-indented
 * lines under an "Info contained" heading.
 */
package oracle.communications.platform.ies.poms;

public class Referrer {
  private String referrerGetter;
  private String referenceGetter;
  private String referenceSetter;

  /**
   * The arguments are stored in order as getter, refGetter and refSetter; none is checked for
   * null, and toString prints a null value as "null".
   */
  public Referrer(String getter, String refGetter, String refSetter){
    referrerGetter = getter;
    referenceGetter = refGetter;
    referenceSetter = refSetter;
  }

  public String getReferrerGetter() {
    return referrerGetter;
  }

  public String getReferenceGetter() {
    return referenceGetter;
  }

  public String getReferenceSetter() {
    return referenceSetter;
  }

  @Override
  public String toString(){
    StringBuilder sb = new StringBuilder("\nInfo contained: ");
    sb.append("\n\tReferrer Getter: ");
    sb.append(referrerGetter);
    sb.append("\n\tReference Getter: ");
    sb.append(referenceGetter);
    sb.append("\n\tReference Setter: ");
    sb.append(referenceSetter);
    sb.append("\n");

    return sb.toString();
  }
}
