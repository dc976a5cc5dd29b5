/*
 * Parses an XML string with the JDK DOM parser and flattens the tree into one map keyed by dotted
 * element paths. parse builds the document and hands its root to add, which walks it depth first.
 * Each element's path maps to its text content, each attribute to path@name, and each text child
 * overwrites its parent's entry with that text node's own value. Where keys repeat, as with
 * repeated sibling names, the last one written wins.
 */
package allaza.utilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SimpleXMLDoc {
  /**
   * Example: <r id="1"><n>x</n></r> yields r@id to 1, r to x and r.n to x.
   */
  private static void add(HashMap<String, String> map, String parent, Node node) {
    String name = node.getNodeName();

    if (name == "#text") {
      map.put(parent, node.getNodeValue());
    } else {
      String fullName;

      if (parent != "") {
        fullName = parent + "." + name;
      } else {
        fullName = name;
      }

      NamedNodeMap attributes = node.getAttributes();

      if (attributes != null) {
        for (int i = 0; i < attributes.getLength(); i++) {
          Node attr = attributes.item(i);
          map.put(fullName + "@" + attr.getNodeName(), attr.getTextContent());
        }
      }

      // Written before the children are walked, so a text child written later replaces this
      // combined text with its own value.
      map.put(fullName, node.getTextContent());

      NodeList children = node.getChildNodes();

      if (children != null) {
        for (int i = 0; i < children.getLength(); i++) {
          add(map, fullName, children.item(i));
        }
      }
    }
  }

  private static void disableFeature(DocumentBuilderFactory dbf, String feature) {
    try {
      // An unsupported feature is ignored and parsing goes on with the parser's default for it.
      dbf.setFeature(feature, false);
    } catch (ParserConfigurationException e) {
      // feature not supported by this parser
    }
  }

  public static HashMap<String, String> parse(String src) {
    HashMap<String, String> map = new HashMap<String, String>();
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // keep external entities out of the parsed document
    disableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
    disableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");

    // On any configuration, read or parse error the stack trace is printed and the map comes back
    // empty, since add runs only after a successful parse.
    try {
      DocumentBuilder db = dbf.newDocumentBuilder();
      // getBytes encodes the string with the platform default charset.
      Document doc = db.parse(new ByteArrayInputStream(src.getBytes()));
      Element root = doc.getDocumentElement();

      add(map, "", root);
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    }

    return map;
  }
}
