package org.pelrenor.xstp.modules.security;

import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects user credentials from a SAX parse into a username-to-password map. Elements are matched
 * on their local name.
 */
public class SecurityParser extends DefaultHandler {
	public static final String USER = "user";
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	
	
	private Properties _users = new Properties();

	public SecurityParser() {
		super();
	}

	/**
	 * Returns the instance that parsing fills, not a copy.
	 */
	public Properties getParsedCredentials() {
		return _users;
	}

	/**
	 * Required implementation of DefaultHandler.
	 * Invoked whenever a SAX parser encounters a new element in the XML document.
	 * 
	 * @param uri Element namespace.
	 * @param name Element name.
	 * @param qName Element qualified name.
	 * @param attr Attributes of the element.
	 */
	public void startElement(String uri, String name, String qName, Attributes attr) 
			throws SAXException {
		String username = null;
		String password = null;
		
		if (name.equals(USER)) {
			try { 
				for (int i = 0; i < attr.getLength(); i++) {
					if (attr.getLocalName(i).equals(USERNAME)) {
						username = attr.getValue(i);
					} else if (attr.getLocalName(i).equals(PASSWORD)) {
						password = attr.getValue(i);
					}
				}
			} catch (Exception e) {
				// Any failure while reading attributes is reported as a SAXException, so the parse
				// stops.
				throw new SAXException("Error creating object from element", e);
			}
			
			if (username == null) {
				throw new SAXException(
					"Username was not found");
			}

			// The username is checked first so this message can name the user.
			if (password == null) {
				throw new SAXException(
					"Password was not found for [" + username + "]");
			}
			
			// A repeated username aborts the parse instead of replacing the earlier password.
			if (_users.containsKey(username)) {
				throw new SAXException(
						"Duplicate username found: [" + username + "]");
			}
			
			_users.setProperty(username, password);
		}		
	}
}
