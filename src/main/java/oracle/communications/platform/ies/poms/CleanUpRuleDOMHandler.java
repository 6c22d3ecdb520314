/*
 * Builds one map of clean-up rules from every META-INF/processing_rules.xml resource visible to
 * the thread's context class loader, or to this class's loader when the thread has none.
 * populateRuleSet lists the resources and parses each one through parseFile. It then hands the DOM
 * to populateRules, which turns each rule element into a CleanUpRule keyed by its name text, with
 * parseReferrer building its Referrer entries. All files feed the same map, so a rule name
 * repeated in a later resource replaces the earlier rule.
 */
package oracle.communications.platform.ies.poms;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CleanUpRuleDOMHandler {
  private static String RULE_SET_FILE_NAME = "META-INF/processing_rules.xml";
  private static String RULE = "rule";
  private static String REFERRER = "referrer";
  private static String NAME = "name";
  private static String REFERRER_GET = "referrerGet";
  private static String REFERENCE_GET = "referenceGet";
  private static String REFERENCE_SET = "referenceSet";

  private static final Logger LOG = Logger.getLogger("oracle.communications.platform.ies");

  public HashMap<String, CleanUpRule> populateRuleSet() {
    HashMap<String, CleanUpRule> aRuleSet = new HashMap<String, CleanUpRule>();
    ClassLoader cLoader = Thread.currentThread().getContextClassLoader();
    if (cLoader == null) {
      cLoader = getClass().getClassLoader();
    }

    Enumeration<URL> e = null;
    try {
      e = cLoader.getResources(RULE_SET_FILE_NAME);
    } catch (IOException ie) {
      // If the resources cannot be listed, an empty map is returned and nothing is logged.
      return aRuleSet;
    }
    while (e.hasMoreElements()) {
      URL resourceURL = e.nextElement();
      Document doc = null;
      try {
        doc = parseFile(resourceURL.openStream());
      } catch (IOException ie) {
        LOG.warning("Parsing error: Unable to read the rules defined in the URL: " +
                    resourceURL.toString());
        // A resource that cannot be opened or parsed is logged and skipped. Rules already
        // collected from earlier resources stay in the map.
        continue;
      }
      populateRules(doc, aRuleSet);
    }

    return aRuleSet;
  }

  private void populateRules(Document doc, HashMap<String, CleanUpRule> rules) {
    // getElementsByTagName matches rule elements at any depth, in document order.
    NodeList nl = doc.getElementsByTagName(RULE);
    int rootNodeCount = nl.getLength();
    for (int i = 0; i < rootNodeCount; i++) {
      String reference = null;
      List<Referrer> referrers = new ArrayList<Referrer>();
      // Only direct children of the rule element are examined, and they are matched by node name,
      // so text and whitespace nodes fall through both branches. If a rule has several name
      // children, the last one wins.
      int nodeCount = nl.item(i).getChildNodes().getLength();
      for (int j = 0; j < nodeCount; j++) {
        Node node = nl.item(i).getChildNodes().item(j);
        if (NAME.equals(node.getNodeName())) {
          reference = node.getTextContent();
        } else if (REFERRER.equals(node.getNodeName())) {
          Referrer aRefObj = parseReferrer(node);
          if (aRefObj != null) {
            referrers.add(aRefObj);
          }
        }
      }
      // A rule without a name child is dropped. A rule with a name but no usable referrer is still
      // stored, with an empty list.
      if (reference != null) {
        CleanUpRule aRule = new CleanUpRule(reference, referrers);
        rules.put(reference, aRule);
      }
    }
  }

  private Referrer parseReferrer(Node node) {
    NodeList childNodes = node.getChildNodes();
    String aReferrer = null;
    String aReferenceGetter = null;
    String aReferenceSetter = null;
    int nodeCount = childNodes.getLength();

    for (int i = 0; i < nodeCount; i++) {
      Node aChildNode = childNodes.item(i);
      if (REFERRER_GET.equals(aChildNode.getNodeName())) {
        aReferrer = aChildNode.getTextContent();
      } else if (REFERENCE_GET.equals(aChildNode.getNodeName())) {
        aReferenceGetter = aChildNode.getTextContent();
      } else if (REFERENCE_SET.equals(aChildNode.getNodeName())) {
        aReferenceSetter = aChildNode.getTextContent();
      }
    }

    Referrer aReferrerObj = null;
    /* referrer setter is optional */
    if (aReferrer != null && aReferenceGetter != null) {
      aReferrerObj = new Referrer(aReferrer, aReferenceGetter, aReferenceSetter);
    }

    return aReferrerObj;
  }

  /**
   * Parses the stream into a DOM with external entities and external DTD loading turned off. Both
   * parser configuration errors and XML syntax errors reach the caller as IOException, with the
   * original exception as the cause.
   */
  public Document parseFile(InputStream aIOStream) throws IOException {
    // Create a builder factory
    Document dom = null;
    DocumentBuilder lDocBuilder = null;
    DocumentBuilderFactory vDocBuilderFactory = DocumentBuilderFactory.newInstance();
    vDocBuilderFactory.setIgnoringElementContentWhitespace(true);
    vDocBuilderFactory.setExpandEntityReferences(false);
    try {
      // Do not resolve external entities or external DTDs
      vDocBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      vDocBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // setFeature throws ParserConfigurationException for a feature the factory does not
      // recognise. That exception becomes an IOException, so with such a parser every rule file is
      // logged and skipped.
      vDocBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      lDocBuilder = vDocBuilderFactory.newDocumentBuilder();
    } catch (ParserConfigurationException lParserException) {
      throw new IOException(lParserException);
    }
    BufferedInputStream lIOStream = new BufferedInputStream(aIOStream);
    try {
      dom = lDocBuilder.parse(lIOStream);
    } catch (SAXException lSAXException) {
      throw new IOException(lSAXException);
    } catch (IOException lIOException) {
      throw lIOException;
    }

    return dom;
  }

}
