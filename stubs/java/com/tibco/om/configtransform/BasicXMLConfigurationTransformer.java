/*
 * Stand-in for the configuration transform library, which can't be had here: gives one property per leaf
 * element of the XML, named by the dotted path of element names below the root, valued by its trimmed text.
 */
package com.tibco.om.configtransform;

import com.tibco.om.configtransform.dataobject.ConfiguratorProperties;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class BasicXMLConfigurationTransformer implements ConfigurationTransformer {

	private final String xml;

	public BasicXMLConfigurationTransformer(String xml) {
		this.xml = xml;
	}

	public ConfiguratorProperties transform() {
		ConfiguratorProperties properties = new ConfiguratorProperties();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			addChildren(root, "", properties);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return properties;
	}

	private void addChildren(Element parent, String prefix, ConfiguratorProperties properties) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element element = (Element) child;
			String name = prefix + element.getTagName();
			if (hasChildElement(element)) {
				addChildren(element, name + ".", properties);
			} else {
				properties.put(name, element.getTextContent().trim());
			}
		}
	}

	private boolean hasChildElement(Element element) {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

}
