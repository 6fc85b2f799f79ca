package org.pelrenor.xstp.modules.security;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;

import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.message.BaseTreeMessage;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Class to store parameters for security information.
 */
public class SecurityInformation implements Cloneable {
	
	/**
	 * Default filename for user credentials
	 */
	public static final String DEFAULT_FILE = "users.xml";
	
	/**
	 * Filename for the user credentials file.
	 */
	private File _file = null;
	
	/**
	 * The user credential data.
	 */
	private Properties _users = new Properties();
	
	/**
	 * Default constructor.
	 */
	public SecurityInformation() 
			throws ConfigException {
		// setFilename only checks a file that exists, so a missing default file is accepted here.
		setFilename(DEFAULT_FILE);
	}
	
	/**
	 * Parameterized constructor
	 * @param filename String with full path to credential file.
	 */
	public SecurityInformation(String filename) 
			throws ConfigException {
		setFilename(filename);
	}
	
	/**
	 * Set user credentials.
	 * Credentials cannot be null.
	 * @param users Properties containing username/password pairs is \<key, value\> format.
	 */
	public SecurityInformation(Properties users)
			throws ConfigException {
		setFilename(DEFAULT_FILE);
		addUser(users);
	}
	
	/**
	 * Set filename and user credentials.
	 * Credentials cannot be null and filenames should be valid.
	 * @param filename String with full path to credential file.
	 * @param users Properties containing username/password pairs is \<key, value\> format.
	 */
	public SecurityInformation(String filename, Properties users)
			throws ConfigException {
		// Only this constructor maps a null filename to DEFAULT_FILE. The one-string constructor
		// passes null on to new File, which throws NullPointerException.
		setFilename(filename == null ? DEFAULT_FILE : filename);
		addUser(users);
	}
	
	/**
	 * Constructor based on BaseTreeMessage doc-tree.
	 * Uses message-tree as the source of data.
	 * @param tree BaseTreeMessage message-tree containing the user credential info.
	 */
	public SecurityInformation(BaseTreeMessage tree) 
			throws ConfigException {
		// this() sets DEFAULT_FILE, so an object built from a tree writes to that file unless
		// setFilename is called.
		this();
		XMLReader reader = null;
		Object contents = null;

		StringReader strReader = null;

		try {
			strReader = new StringReader(tree.getXML(true));
			InputSource input = new InputSource(strReader);
			reader = XMLReaderFactory.createXMLReader(System.getProperty("org.pelrenor.xstp.server.SAXParser"));
			// External entity resolution is turned off before parsing, where the parser supports
			// these features.
			disableExternalEntities(reader);

			SecurityParser parser = new SecurityParser();

			reader.setContentHandler(parser);
			reader.parse(input);

			contents = parser.getParsedCredentials();
			// The parser result must be a Properties. Any other type throws ClassCastException,
			// which the catch below turns into a ConfigException.
			addUser((Properties) contents);

			strReader.close();
		} catch (Exception e) {
			// Close the open file stream
			try {
				strReader.close();
			} catch (Exception ne) {
				// Do nothing - for tidiness
			}

			// Throw an exception accordingly
			clearData();
			throw new ConfigException("Error while reading data: " + e);
		}
	}
	
	/**
	 * Turns off resolution of external entities where the parser supports it.
	 */
	private static void disableExternalEntities(XMLReader reader) {
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (SAXException e) {
			// Feature not supported by this parser
		}
		try {
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// Feature not supported by this parser
		}
	}
	
	/**
	 * Add user credentials
	 * @param user Properties with user credential data
	 */
	public void addUser(Properties user)
			throws ConfigException {
		// A null argument throws NullPointerException, not ConfigException.
		if (user == null) {
			throw new NullPointerException(
					"User credentials must be set");
		}
		
		Enumeration keys = user.keys();
		String key = null;
		
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			// Each pair goes through addUser(String, String), so null names and passwords are
			// refused. A key or value that is not a String throws ClassCastException.
			addUser(key, (String) user.get(key));
		}
	}
	
	/**
	 * Add user credential for user name and password
	 * @param username String with user name
	 * @param password String with password
	 */
	public void addUser(String username, String password) {
		if (username == null) {
			throw new NullPointerException(
					"Cannot add null username");
		}
		
		if (password == null) {
			throw new NullPointerException(
					"Cannot add null password");
		}
		
		// An existing username gets its password replaced.
		_users.setProperty(username, password);
	}
	
	/**
	 * Set the filename for the security information.
	 * @param filename String with full path to credential file.
	 * @throws ConfigException File is not readable or writable.
	 */
	public void setFilename(String filename)
			throws ConfigException {
		File f = new File(filename);

		// An existing file must be both readable and writable. A missing file passes, so readFile
		// fails on it later and writeFile creates it.
		if (f.exists()) {
			if (!f.canRead()) {
				throw new ConfigException(
						"Cannot read file: [" 
						+ filename + "]");
			}

			if (!f.canWrite()) {
				throw new ConfigException(
						"Cannot write file: [" 
						+ filename + "]");
			}
		}

		_file = f;
	}
	
	/**
	 * Returns user credential Properties.
	 * @return Properties with user credentials.
	 */
	public Properties getUsers() {
		// Returns a copy. Changes to it do not reach this object.
		return (Properties) _users.clone();
	}
	
	/**
	 * Returns the credential filename.
	 * @return String with the file name.
	 */
	public String getFilename() {
		// Returns only the last name in the path, not the full path given to setFilename.
		return _file.getName();
	}
	
	/**
	 * Reads user credential data from file.
	 */
	public void readFile() throws ConfigException {
		XMLReader reader = null;
		Object contents;
			
		InputStreamReader fileReader = null;

		// Cleared first, so a failed read leaves an empty table, never the old one.
		clearData();

		if (!_file.exists()) {
			throw new ConfigException(
					"File does not exist - cannot read");	
		}

		try { 
			fileReader = new FileReader(_file);
			InputSource input = new InputSource(fileReader);
			reader = XMLReaderFactory.createXMLReader(System.getProperty("org.pelrenor.xstp.server.SAXParser"));
			disableExternalEntities(reader);
			SecurityParser parser = new SecurityParser();

			reader.setContentHandler(parser);
			reader.parse(input);

			contents = parser.getParsedCredentials();
			addUser((Properties) contents);

			fileReader.close();
		} catch (Exception e) {
			// Close the open file stream
			try {
				fileReader.close();
			} catch (Exception ne) {
				// Do nothing - for tidiness
			}

			// Throw an exception accordingly
			clearData();
			throw new ConfigException("Error while reading data: " + e);
		}
	}
	
	/**
	 * Writes credential data to file.
	 * @throws ConfigException Wraps exceptions thrown by Java classes.
	 */
	public void writeFile() throws ConfigException {
		FileWriter fileWriter = null;

		try {
			if (!_file.exists()) {
					_file.createNewFile();
			}

			// FileWriter replaces any existing content. The file is always written in the
			// non-compact form.
			fileWriter = new FileWriter(_file);
			fileWriter.write(getXMLString(false));
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {
			// Close the open file stream
			try {
				fileWriter.close();
			} catch (Exception ne) {
				// Do nothing - for tidiness
			}

			// Throw an exception accordingly
			throw new ConfigException("Error while reading data: " + e);
		}
	}
	
	/**
	 * Clear the internal values of this object and sets them to default
	 */
	public void clearData() {
		_users.clear();
	}
	
	/**
	 * Returns parsable XML representation of this object.
	 * @param compact Flag indicating compaction.  Compacts the XML data when TRUE.
	 * @return String with XML data of this instance.
	 */
	public String getXMLString(boolean compact) {
		return getXMLString(compact, "");
	}
	
	/**
	 * Returns parsable XML representation of this object.
	 * @param compact Flag indicating compaction.  Compacts the XML data when TRUE.
	 * @param indent Indentation string to be used at the beginning of each 
	 * line when writing the XML.
	 * @return String with XML data of this instance.
	 */
	String getXMLString(boolean compact, String indent) {
		StringBuffer buffer = new StringBuffer(256);

		int i;

		String valuePad = null;

		if (compact) {
			// Compact output ignores the indent, so it always starts with the XML declaration.
			// Non-compact output with a non-empty indent omits the declaration.
			indent = "";
		} else {
			valuePad = indent + "\t";
		}

		if (indent.equals("")) {
			buffer.append("<?xml version=\"1.0\"?>");
			if (!compact) {
				buffer.append('\n');
			}
		}

		buffer.append(indent);
		buffer.append("<");
		buffer.append("user-credentials");
		buffer.append(">");

		if (!compact) {
			buffer.append('\n');
		}

		String uname = null;
		String password = null;

		Enumeration keys = _users.keys();
		while (keys.hasMoreElements()) {
			uname = (String) keys.nextElement();
			password = _users.getProperty(uname);

			buffer.append("<");
			buffer.append("user    username=\"");
			buffer.append(BaseTreeMessage.escapeXml(uname));
			buffer.append('"');
			if (!compact) {
				// Pads after the closing quote until the unescaped name length reaches 25. For
				// example, "bob" gets 22 spaces, and a name of 25 or more characters gets none.
				for (i = uname.length(); i < 25; i++) {
					buffer.append(' ');
				}
			}
			buffer.append(" password=\"");
			buffer.append(BaseTreeMessage.escapeXml(password));
			buffer.append('"');
			buffer.append("/>");
			if (!compact) {
				buffer.append('\n');
			}
		}

		buffer.append(indent);

		buffer.append("</");
		buffer.append("user-credentials");
		buffer.append(">");

		return buffer.toString();
	}
	
	/**
	 * Returns a complete clone of this object
	 * @return Object containing a clone of this object.
	 */
	public Object clone() {
		try {
			SecurityInformation n = (SecurityInformation) super.clone();
			// The table is cloned so the two objects never share credentials. The File is shared,
			// and File objects are immutable.
			n._users = (Properties) _users.clone();

			return n;
		} catch (CloneNotSupportedException cnse) {
			throw new InternalError(
					"SecurityInformation object - cannot call clone");
		}
	}
	
}
