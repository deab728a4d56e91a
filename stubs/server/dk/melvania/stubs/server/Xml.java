/*
 * Part of the DME server stand-in: reads and writes the XML the app and the server exchange.
 */
package dk.melvania.stubs.server;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public final class Xml {
	private Xml() {
	}

	public static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/** The child elements, or those of one name when name is not null */
	public static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (name == null || node.getNodeName().equals(name))) {
				list.add((Element) node);
			}
		}
		return list;
	}

	/** The text of the first child of that name, or null */
	public static String text(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0).getTextContent();
	}

	/** The element's children written as XML */
	public static String inner(Element element) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			transformer.transform(new DOMSource(node), new StreamResult(writer));
		}
		return writer.toString();
	}

	/** A tag holding text, the text escaped */
	public static String tag(String name, String text) {
		if (text == null || text.isEmpty()) return "<" + name + "/>";
		return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
	}

	/** The server's error answer: an exception element with its code and message */
	public static DmeServer.Response exception(int code, String message) {
		return DmeServer.Response.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><exception>" + tag("code", String.valueOf(code))
				+ tag("message", message) + "</exception>");
	}
}
