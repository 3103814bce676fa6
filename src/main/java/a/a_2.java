package a;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Base class of the converters between an external format and the PAK.Suite XML intermediate format.
 */
public abstract class a_2 {

	// Logger-Instation
	private static Logger logger = Logger.getLogger(a_2.class.getName());

	// Last error message
	private String error;

	/**
	 * Converts a PAK.Suite XML intermediate format document to the external format.
	 * 
	 * @param doc
	 *            PAK.Suite XML intermediate format document
	 * @param outFile
	 *            path of the file written
	 * @return true when the file was written
	 */
	public abstract boolean a(Document doc, String outFile);

	/**
	 * Converts a file in the external format into a PAK.Suite XML intermediate format document.
	 * 
	 * @param inFile
	 *            path of the file read
	 * @param doc
	 *            PAK.Suite XML intermediate format document the data is added to
	 * @return the document
	 */
	public abstract Document a(String inFile, Document doc);

	/**
	 * Runs a conversion given on the command line: <code>import &lt;in&gt; &lt;out&gt;</code> or
	 * <code>export &lt;in&gt; &lt;out&gt;</code>.
	 * 
	 * @param args
	 *            command line arguments
	 * @return true when the conversion succeeded; otherwise {@link #a()} tells why
	 */
	public boolean a(String[] args) {
		this.error = null;

		if ((args == null) || (args.length != 3) || !(args[0].equals("import") || args[0].equals("export"))) {
			this.a("Usage: import|export <input file> <output file>", true);
			return false;
		}

		if (args[0].equals("import")) {
			// Create intermediate document and import into it
			Document doc = this.a(args[1], this.a("model", (String[]) null));

			if ((this.error == null) && !doc.getDocumentElement().hasChildNodes())
				this.a("Nothing to import from " + args[1] + "!", true);

			return (this.error == null) && this.b(doc, args[2]);
		}

		// Read intermediate document
		StringBuffer sb = this.a(args[1]);
		if (this.error != null)
			return false;

		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(sb.toString())));
			if (this.a(doc, args[2]))
				return true;
			if (this.error == null)
				this.a("Could not export " + args[1] + "!", true);
		} catch (Exception e) {
			this.a("Could not convert to XML! " + e.getMessage(), true);
		}
		return false;
	}

	/**
	 * Returns the last error message.
	 * 
	 * @return error message, or null when there was no error
	 */
	public String a() {
		return this.error;
	}

	/**
	 * Logs a message; an error's message is kept for {@link #a()}.
	 * 
	 * @param message
	 *            message
	 * @param error
	 *            true for an error
	 */
	protected void a(String message, boolean error) {
		if (error) {
			this.error = message;
			logger.log(Level.SEVERE, message);
		} else {
			logger.log(Level.INFO, message);
		}
	}

	/**
	 * Reads a file as UTF-8 text.
	 * 
	 * @param file
	 *            file path
	 * @return text of the file, empty when it can't be read
	 */
	protected StringBuffer a(String file) {
		try {
			return new StringBuffer(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		} catch (Exception e) {
			this.a("Could not read file! " + e.toString(), true);
			return new StringBuffer();
		}
	}

	/**
	 * Creates a new document with a root element.
	 * 
	 * @param rootName
	 *            name of the root element
	 * @param attributes
	 *            attributes of the root element by {@link b} index, or null
	 * @return new document, or null when none can be created
	 */
	protected Document a(String rootName, String[] attributes) {
		try {
			// Create document
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			doc.appendChild(this.a(doc, rootName, null, attributes));
			return doc;
		} catch (Exception e) {
			this.a("Could not create document! " + e.toString(), true);
			return null;
		}
	}

	/**
	 * Creates an element that is not yet appended. An attribute array sets every attribute of
	 * {@link b}, the unset ones as empty values.
	 * 
	 * @param doc
	 *            document of the element
	 * @param name
	 *            name of the element
	 * @param text
	 *            text of the element, or null
	 * @param attributes
	 *            attributes by {@link b} index, or null
	 * @return new element
	 */
	protected Node a(Document doc, String name, String text, String[] attributes) {
		// Create element
		Element element = doc.createElement(name);

		if (text != null)
			element.setTextContent(text);

		if (attributes != null)
			for (b attribute : b.values())
				element.setAttribute(attribute.xmlName, (attributes[attribute.a()] == null) ? "" : attributes[attribute.a()]);

		return element;
	}

	/**
	 * Writes a document as indented UTF-8 XML.
	 * 
	 * @param doc
	 *            document
	 * @param file
	 *            file path
	 * @return true when the file was written
	 */
	protected boolean b(Document doc, String file) {
		try (OutputStream out = new FileOutputStream(file)) {
			// Create transformer
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return true;
		} catch (Exception e) {
			this.a("Could not write file " + file + "! " + e.toString(), true);
			return false;
		}
	}
}
