package a;

/**
 * Attributes of the elements in the PAK.Suite XML intermediate format, in the alphabetical order of
 * their XML names; {@link #a()} is the index in an attribute array.
 */
public enum b {

	CREATEDBYUSER("createdByUser"), DESCRIPTION("description"), DURATION("duration"), EXTERNALID("externalId"), FORMULA("formula"), FROM("from"),
	ID("id"), NAME("name"), STARTTIME("startTime"), STARTVALUE("startValue"), STOPVALUE("stopValue"), TO("to"), TYPE("type"), VALUE("value");

	// XML name of the attribute
	final String xmlName;

	/**
	 * Creates an attribute.
	 * 
	 * @param xmlName
	 *            name of the attribute in the XML intermediate format
	 */
	private b(String xmlName) {
		this.xmlName = xmlName;
	}

	/**
	 * Returns the index of this attribute in an attribute array.
	 * 
	 * @return index
	 */
	public int a() {
		return this.ordinal();
	}

	/**
	 * Creates an attribute array with a place for every attribute and this one set.
	 * 
	 * @param value
	 *            value of this attribute
	 * @return new attribute array
	 */
	public String[] a(String value) {
		// Create array
		String[] attributes = new String[b.values().length];
		attributes[this.a()] = value;
		return attributes;
	}
}
