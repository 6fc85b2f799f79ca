package org.pelrenor.xstp.modules.director;

import java.io.File;
import java.io.FileReader;
import java.util.Enumeration;
import java.util.Vector;

import org.pelrenor.xstp.config.ConfigException;
import org.pelrenor.xstp.message.XSTPDestination;
import org.pelrenor.xstp.message.schema.XSTPDestinationSchema;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Reads the file of the destinations that the director creates at
 * start.  The file looks like:
 * <pre>
 * &lt;destination-information&gt;
 *     &lt;destination name="queue1" namespace="test" type="queue"/&gt;
 *     &lt;destination name="topic1" namespace="test" type="topic"/&gt;
 * &lt;/destination-information&gt;
 * </pre>
 * The type is a destination type name of XSTPDestinationSchema
 * ("topic" or "queue").
 */
public class DirectorDestinations {

	/**
	 * The destinations file.
	 */
	private File _file = null;

	/**
	 * The destinations read from the file (XSTPDestination objects).
	 */
	private Vector _destinations = new Vector();

	/**
	 * Constructor
	 * @param filename String with full path to the destinations file.
	 */
	public DirectorDestinations(String filename) {
		// The path is only stored here; a missing file is reported by readFile.
		_file = new File(filename);
	}

	/**
	 * Returns the number of destinations read.
	 * @return Number of destinations.
	 */
	public int getDestinationCount() {
		return _destinations.size();
	}

	/**
	 * Returns the destinations read.
	 * @return Enumeration of XSTPDestination objects.
	 */
	public Enumeration getDestinations() {
		return _destinations.elements();
	}

	/**
	 * Reads the destinations from file.
	 */
	public void readFile() throws ConfigException {
		XMLReader reader = null;
		FileReader fileReader = null;

		// Cleared first, so a failed read (including a missing file) leaves no entries from an
		// earlier call.
		_destinations.removeAllElements();

		if (!_file.exists()) {
			throw new ConfigException(
					"File does not exist - cannot read: [" + _file + "]");
		}

		try {
			fileReader = new FileReader(_file);
			InputSource input = new InputSource(fileReader);
			// The parser class name is taken from the system property
			// org.pelrenor.xstp.server.SAXParser.
			reader = XMLReaderFactory.createXMLReader(System.getProperty("org.pelrenor.xstp.server.SAXParser"));
			// Features are set before parse so that they apply to this parse.
			disableExternalEntities(reader);
			DestinationsParser parser = new DestinationsParser();

			reader.setContentHandler(parser);
			reader.parse(input);

			// The handler's Vector replaces the field, so the list holds exactly what was parsed,
			// in file order.
			_destinations = parser.getParsedDestinations();

			fileReader.close();
		} catch (Exception e) {
			// Close the open file stream
			try {
				// fileReader is still null if opening the file failed; the resulting
				// NullPointerException is swallowed by the inner catch.
				fileReader.close();
			} catch (Exception ne) {
				// Do nothing - for tidiness
			}

			// Throw an exception accordingly
			_destinations.removeAllElements();
			// Any failure, including a bad entry rejected by the handler, becomes a
			// ConfigException. The cause is kept only as text.
			throw new ConfigException("Error while reading data: " + e);
		}
	}

	/**
	 * Turns off resolution of external entities where the parser supports it.
	 */
	private static void disableExternalEntities(XMLReader reader) {
		// Each feature is set on its own, so a parser lacking one still gets the other.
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
	 * SAX handler making an XSTPDestination of each destination element.
	 */
	private static class DestinationsParser extends DefaultHandler {
		public static final String DESTINATION = "destination";
		public static final String NAME = "name";
		public static final String NAMESPACE = "namespace";
		public static final String TYPE = "type";

		private Vector _parsed = new Vector();

		public Vector getParsedDestinations() {
			return _parsed;
		}

		/**
		 * Invoked whenever a SAX parser encounters a new element in the XML document.
		 * 
		 * @param uri Element namespace.
		 * @param name Element name.
		 * @param qName Element qualified name.
		 * @param attr Attributes of the element.
		 */
		public void startElement(String uri, String name, String qName, Attributes attr) 
				throws SAXException {
			String destName = null;
			String destNamespace = null;
			String destType = null;

			// Elements are matched by local name. The root and any other element are ignored, and
			// nesting is not checked.
			if (name.equals(DESTINATION)) {
				for (int i = 0; i < attr.getLength(); i++) {
					if (attr.getLocalName(i).equals(NAME)) {
						destName = attr.getValue(i);
					} else if (attr.getLocalName(i).equals(NAMESPACE)) {
						destNamespace = attr.getValue(i);
					} else if (attr.getLocalName(i).equals(TYPE)) {
						destType = attr.getValue(i);
					}
				}

				// Name and type are required, while namespace may stay null. A throw here aborts
				// the parse, so one bad entry discards the whole file.
				if (destName == null) {
					throw new SAXException(
						"Destination name was not found");
				}

				if (destType == null) {
					throw new SAXException(
						"Destination type was not found for [" + destName + "]");
				}

				int type = -1;
				// The type becomes the index of its name in VAL_DEST_TYPE, matched
				// case-sensitively.
				for (int i = 0; i < XSTPDestinationSchema.VAL_DEST_TYPE.length; i++) {
					if (XSTPDestinationSchema.VAL_DEST_TYPE[i].equals(destType))
						type = i;
				}
				if (type == -1) {
					throw new SAXException(
						"Invalid destination type [" + destType + "] for [" + destName + "]");
				}

				// The instance is -1 here; the director stamps its own instance number before
				// using the destination.
				_parsed.addElement(new XSTPDestination(destName, destNamespace, -1, type));
			}
		}
	}
}
