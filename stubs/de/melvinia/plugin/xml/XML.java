// Stand-in for the maker's plugin library (de.melvinia.plugin), which can't be had: see README.md.
package de.melvinia.plugin.xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML document or one of its elements, on the JDK's DOM.
 */
public class XML {

    private final Node node;

    /**
     * Parses the text; throws where it is no well-formed XML.
     */
    public XML(String xmlstring) throws Exception {

        this(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xmlstring.getBytes(StandardCharsets.UTF_8))));

    }

    private XML(Node node) {
        this.node = node;
    }

    public List<XML> findNodesByXPath(String xpath) throws Exception {

        NodeList found = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODESET);

        List<XML> list = new ArrayList<>();
        for (int i = 0; i < found.getLength(); i++) {
            list.add(new XML(found.item(i)));
        }
        return list;

    }

    /**
     * Returns null where the element has no such attribute.
     */
    public String getAttribute(String name) {

        if (node instanceof Element element && element.hasAttribute(name)) {
            return element.getAttribute(name);
        }
        return null;

    }

    public String getText() {
        return node.getTextContent();
    }

    /**
     * Returns false where the file could not be written.
     */
    public boolean toFileWithPath(Path path) {

        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(path.toFile()));
            return true;
        } catch (Exception e) {
            return false;
        }

    }
}
