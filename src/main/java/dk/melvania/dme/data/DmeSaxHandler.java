package dk.melvania.dme.data;

import dk.melvania.dme.exceptions.DmeIOException;
import dk.melvania.dme.exceptions.DmeWrongArgumentException;
import dk.melvania.dme.util.StringUtil;
import dk.melvania.dme.util.XmlUtil;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Streams a server response into an item collection. Inside the element itemsTagName (by
 * default the collection's tagName) each create, update or delete element is one item; the item
 * element is built as a small DOM node and read by the item itself (DmeItem.readServerResponse),
 * so only one item is held in memory as a tree at a time. The extra commands of the response
 * (exception, doSync, sessionID, more, initImportFinished) outside the items are collected as
 * well.
 *
 * @param <E> item type
 * @param <C> collection type that receives the items
 */
public abstract class DmeSaxHandler<E extends DmeItem, C extends DmeItemCollection<E>> extends DefaultHandler implements DmeResponseHandler {

	/** Receives the items read */
	public C items;
	/** The element holding the item elements; empty accepts item elements anywhere */
	public String itemsTagName;

	private ServerExtraCommands serverExtraCommands = new ServerExtraCommands();

	private Document document;
	private int collectionDepth;
	/** The item element being built and the element text is added to */
	private Element itemRoot;
	private Element current;
	private E currentItem;
	private int currentAction;

	/** Text of a top level element (extra commands) */
	private final StringBuilder text = new StringBuilder();
	private boolean inException;
	private String exceptionCode = "";
	private String exceptionMessage = "";

	public DmeSaxHandler(C items) {
		this.items = items;
		this.itemsTagName = items.tagName;
	}

	@Override
	public ServerExtraCommands getServerExtraCommands() {
		return serverExtraCommands;
	}

	@Override
	public void startDocument() throws SAXException {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new SAXException("Unable to create xml document", e);
		}
		// A handler may be reused for several responses (ToDoSync, OutOfOfficeSync): each one
		// starts with no items and no extra commands.
		items.createList.clear();
		items.updateList.clear();
		items.deleteList.clear();
		serverExtraCommands = new ServerExtraCommands();
		inException = false;
		collectionDepth = StringUtil.isNullOrEmpty(itemsTagName) ? 1 : 0;
		itemRoot = null;
		current = null;
		currentItem = null;
		text.setLength(0);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String name = getName(localName, qName);

		if (itemRoot != null) {
			// Inside an item: keep building its tree
			Element element = createElement(name, attributes);
			current.appendChild(element);
			current = element;
			return;
		}

		if (collectionDepth > 0) {
			int action = getAction(name);
			if (action != 0) {
				currentAction = action;
				currentItem = items.createItem();
				itemRoot = createElement(name, attributes);
				current = itemRoot;
				return;
			}
		}

		if (!StringUtil.isNullOrEmpty(itemsTagName) && itemsTagName.equals(name)) {
			collectionDepth++;
		}

		if (XmlUtil.TAGNAME_EXCEPTION.equals(name)) {
			inException = true;
			exceptionCode = "";
			exceptionMessage = "";
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (itemRoot != null) {
			current.appendChild(document.createTextNode(new String(ch, start, length)));
		} else {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = getName(localName, qName);

		if (itemRoot != null) {
			if (current == itemRoot) {
				current.normalize();
				currentItem.readServerResponse(itemRoot);
				items.addItem(currentItem, currentAction);
				itemRoot = null;
				current = null;
				currentItem = null;
			} else {
				current = (Element) current.getParentNode();
			}
			return;
		}

		if (!StringUtil.isNullOrEmpty(itemsTagName) && itemsTagName.equals(name) && collectionDepth > 0) {
			collectionDepth--;
		}

		String value = text.toString();
		text.setLength(0);
		if (inException) {
			if (XmlUtil.TAGNAME_EXCEPTION_CODE.equals(name)) {
				exceptionCode = value;
			} else if (XmlUtil.TAGNAME_EXCEPTION_MESSAGE.equals(name)) {
				exceptionMessage = value;
			} else if (XmlUtil.TAGNAME_EXCEPTION.equals(name)) {
				inException = false;
				serverExtraCommands.setError(exceptionCode, exceptionMessage);
			}
			return;
		}
		serverExtraCommands.readServerExtraCommand(name, value);
	}

	/**
	 * @return 1 create, 2 update, -1 delete or 0 when the element is no item element
	 */
	private int getAction(String name) {
		if (name.equals(items.tagNameCreate)) return 1;
		if (name.equals(items.tagNameUpdate)) return 2;
		if (name.equals(items.tagNameDelete)) return -1;
		return 0;
	}

	private Element createElement(String name, Attributes attributes) {
		Element element = document.createElement(name);
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				element.setAttribute(getName(attributes.getLocalName(i), attributes.getQName(i)), attributes.getValue(i));
			}
		}
		return element;
	}

	private static String getName(String localName, String qName) {
		return StringUtil.isNullOrEmpty(localName) ? qName : localName;
	}

	/**
	 * Parses the source with the given handler.
	 */
	public static void parse(DefaultHandler handler, InputSource source) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(source, handler);
		} catch (OutOfMemoryError e) {
			throw new DmeIOException("Unable to parse xml document. No memory available.", e);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new DmeWrongArgumentException("Unable to parse xml document", e);
		}
	}

}
