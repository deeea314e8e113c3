package com.fenbetia;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/** parses an xml input stream into a document object model */
public class XmlParser
{
	/**
	 * Shared by every parse call. parse is synchronized because a DocumentBuilder is not safe for
	 * concurrent use.
	 */
	private DocumentBuilder documentBuilder;

	/**
	 * construct an xml parser
	 * @throws RuntimeException if the document builder cannot be created
	 */
	public XmlParser()
	{
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Some parser implementations reject these features with ParserConfigurationException.
			// The features then keep their defaults, and construction still succeeds.
			try {
				// keep external entities out of parsed documents
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch(ParserConfigurationException e) {
				// the parser does not support these features
			}
			documentBuilder = factory.newDocumentBuilder();
		} catch(Throwable t) {
			// Any other failure, including an unchecked error, surfaces as a RuntimeException, so
			// the constructor declares no checked exceptions.
			throw new RuntimeException(t);
		}
	}

	/**
	 * retrieve a double field from a document
	 * @param document the document
	 * @param element the element of interest
	 * @return returns the double field corresponding to element
	 */
	public static Double getDouble(final Document document, final String element)
	{
		final String value = getString(document, element);
		// Double.valueOf throws NumberFormatException when the text is not a number. A missing or
		// repeated element gives null instead.
		return value == null ? null : Double.valueOf(value);
	}

	/**
	 * retrieve a double field from a document
	 * @param document the document
	 * @param element the element of interest
	 * @param attribute the attribute of interest
	 * @return returns the double field corresponding to element and attribute
	 */
	public static Double getDouble(final Document document, final String element, final String attribute)
	{
		final String value = getString(document, element, attribute);
		return value == null ? null : Double.valueOf(value);
	}

	/**
	 * retrieve an integer field from a document
	 * @param document the document
	 * @param element the element of interest
	 * @return returns the integer field corresponding to element
	 */
	public static Integer getInteger(final Document document, final String element)
	{
		final String value = getString(document, element);
		// Integer.valueOf accepts only a whole decimal number, so text such as "5.0" throws
		// NumberFormatException.
		return value == null ? null : Integer.valueOf(value);
	}

	/**
	 * retrieve an integer field from a document
	 * @param document the document
	 * @param element the element of interest
	 * @param attribute the attribute of interest
	 * @return returns the integer field corresponding to element and attribute
	 */
	public static Integer getInteger(final Document document, final String element, final String attribute)
	{
		final String value = getString(document, element, attribute);
		return value == null ? null : Integer.valueOf(value);
	}

	/**
	 * retrieve a single element from a document
	 * @param document the document
	 * @param element the element of interest
	 * @return returns the corresponding document node of element. returns null
	 * if the document does not contain a single instance of element
	 */
	public static Node getSingleElement(final Document document, final String element)
	{
		Node singleElement = null;

		// This matches at any depth in the whole document. A tag that appears twice anywhere
		// therefore yields null rather than its first match.
		final NodeList nodeList = document.getElementsByTagName(element);
		if(nodeList != null && nodeList.getLength() == 1) {
			singleElement = nodeList.item(0);
		}

		return singleElement;
	}

	/**
	 * retrieve an element from a document as a string
	 * @param document the document
	 * @param element the element of interest
	 * @return returns the string corresponding to element
	 */
	public static String getString(final Document document, final String element)
	{
		String value = null;

		final Node node = getSingleElement(document, element);
		if(node != null) {
			final NodeList nodeList = node.getChildNodes();
			// Only an element with exactly one child, normally its text, gives a value. For
			// <a>5</a> this is "5". An empty element, or text split by a comment or a child
			// element, gives null.
			if(nodeList != null && nodeList.getLength() == 1) {
				final Node textNode = nodeList.item(0);
				value = textNode.getNodeValue();
			}
		}

		return value;
	}

	/**
	 * retrieve an element and an attribute from a document as a string
	 * @param document the document
	 * @param element the element of interest
	 * @param attribute the attribute of interest
	 * @return returns the string corresponding to element and attribute
	 */
	public static String getString(final Document document, final String element, final String attribute)
	{
		String value = null;

		final Node node = getSingleElement(document, element);
		if(node != null) {
			final NamedNodeMap map = node.getAttributes();
			if(map != null) {
				// The result stays null when the element is missing or not unique, or when it
				// lacks the attribute.
				final Node mapNode = map.getNamedItem(attribute);
				if(mapNode != null) {
					value = mapNode.getNodeValue();
				}
			}
		}

		return value;
	}

	/**
	 * retrieve all instances of a string field from a document
	 * @param document the document
	 * @param element the element of interest
	 * @return returns an array of strings corresponding to instances of element. returns
	 * null if no instances element can be found
	 */
	public static String[] getStrings(final Document document, final String element)
	{
		// This stays null, not an empty array, when no element matches.
		String[] values = null;

		final NodeList nodeList = document.getElementsByTagName(element);
		if(nodeList != null) {
			final int length = nodeList.getLength();
			if(length != 0) {
				values = new String[length];

				for(int i = 0; i < length; i ++) {
					final Node node = nodeList.item(i);
					// Only each element's first child is read. When that child is an element, its
					// entry is null; an empty element gives an empty string.
					values[i] = node.hasChildNodes() ? node.getChildNodes().item(0).getNodeValue() : "";
				}
			}
		}

		return values;
	}

	/**
	 * parse an input stream into a document object model
	 * @param inputStream the input stream containing the xml to be parsed
	 * @return returns the document object model
	 * @throws SAXException there is a parsing error
	 * @throws IOException there is an IO error parsing the stream
	 */
	public synchronized Document parse(final InputStream inputStream)
					throws SAXException, IOException
	{
		return documentBuilder.parse(inputStream);
	}
}
