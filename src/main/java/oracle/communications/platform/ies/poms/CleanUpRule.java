/*
 * Holds one clean-up rule: the class name read from a rule's name element and the list of
 * referrers parsed beside it. Both are stored as given and returned unchanged, and toString prints
 * them for logging.
 */
package oracle.communications.platform.ies.poms;

import java.util.List;

public class CleanUpRule {
  private String referenceClass;
  private List<Referrer> referrers;

  public CleanUpRule(String className, List<Referrer> refList) {
    this.referenceClass = className;
    this.referrers = refList;
  }

  public String getReferenceClass() {
    return referenceClass;
  }

  public List<Referrer> getReferrers() {
    return referrers;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("\nInfo contained: ");
    sb.append("\n\tReference Class: ");
    sb.append(referenceClass);
    sb.append("\n\tReferrers: ");
    sb.append(referrers);

    return sb.toString();
  }
}
