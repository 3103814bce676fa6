package dorteTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * Tests the import and the export as main runs them.
 */
public class MSProject2003_XML_MainTest {

	// Example kept in the repository
	private static final String EXAMPLE = "example/project.xml";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs the converter as main does and asserts it succeeded.
	 */
	private String run(String command, String in) throws Exception {
		String out = new File(this.tmp.getRoot(), command + ".xml").getPath();
		MSProject2003_XML_Main converter = new MSProject2003_XML_Main();
		assertTrue(converter.a(), converter.a(new String[] { command, in, out }));
		return out;
	}

	/**
	 * Evaluates an XPath expression on a file.
	 */
	private static String x(String file, String expression) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate(expression, new InputSource(file));
	}

	/**
	 * Import: the example becomes projects, resources and interactions.
	 */
	@Test
	public void importWritesIntermediateModel() throws Exception {
		String out = this.run("import", EXAMPLE);
		assertEquals("projects lresources nlresources interactions", x(out, "normalize-space(concat(name(/model/*[1]),' ',name(/model/*[2]),' ',name(/model/*[3]),' ',name(/model/*[4])))"));
		assertEquals("Draft...", x(out, "//producer[@id='p2']/@name"));
	}

	/**
	 * Tasks nest by OutlineLevel, and a summary predecessor is spread over the tasks under it.
	 */
	@Test
	public void importNestsByOutlineLevelAndSpreadsSummaryPredecessor() throws Exception {
		String out = this.run("import", EXAMPLE);
		assertEquals("s0", x(out, "//subsystem[@id='s1']/../@id"));
		assertEquals("s1", x(out, "//subsystem[@id='s_p3']/../@id"));
		assertEquals("s0", x(out, "//subsystem[@id='s_p4']/../@id"));
		assertEquals("m1 m2 m3", x(out, "normalize-space(concat(//interaction[@to='p4'][@type='1'][1]/@from,' ',//interaction[@to='p4'][@type='1'][2]/@from,' ',//interaction[@to='p4'][@type='1'][3]/@from))"));
		assertEquals("3", x(out, "count(//interaction[@to='p4'][@type='1'])"));
		assertEquals("m2", x(out, "//interaction[@to='p3'][@type='1']/@from"));
	}

	/**
	 * Resources of Type 0 and Type 1 go to their lists, and Work is read into hours, also when it is
	 * spread from a summary task.
	 */
	@Test
	public void importSplitsResourceTypesAndReadsWorkInHours() throws Exception {
		String out = this.run("import", EXAMPLE);
		assertEquals("Steel", x(out, "/model/lresources/subsystem/resource[@id='r2']/@name"));
		assertEquals("Engineer", x(out, "/model/nlresources/subsystem/nonlevelResource[@id='r1']/@name"));
		assertEquals("7.5", x(out, "//interaction[@type='2'][@from='r1'][@to='p2']/@duration"));
		assertEquals("8.0", x(out, "//interaction[@type='2'][@from='r2'][@to='p3']/@duration"));
	}

	/**
	 * Export: the imported example comes back as tasks, resources and assignments.
	 */
	@Test
	public void exportWritesMSProjectXml() throws Exception {
		String out = this.run("export", this.run("import", EXAMPLE));
		assertEquals("0 1 2 2 1", x(out, "normalize-space(concat(//Task[1]/OutlineLevel,' ',//Task[2]/OutlineLevel,' ',//Task[3]/OutlineLevel,' ',//Task[4]/OutlineLevel,' ',//Task[5]/OutlineLevel))"));
		assertEquals("p2", x(out, "//Task[UID='p3']/PredecessorLink/PredecessorUID"));
		assertEquals("1", x(out, "//Resource[UID='r1']/Type"));
		assertEquals("0", x(out, "//Resource[UID='r2']/Type"));
		assertEquals("PT7H30M0S", x(out, "//Assignment[UID='i_r1_1_p2']/Work"));
	}

	/**
	 * A type 1 interaction takes its predecessor from the type 0 or untyped interaction ending at its
	 * source, not from a type 2 one; a type 2 interaction becomes an assignment.
	 */
	@Test
	public void exportTakesPredecessorsFromType0AndType1Interactions() throws Exception {
		File in = this.tmp.newFile("model.xml");
		Files.write(in.toPath(), ("<model><projects><subsystem id='s' createdByUser='true'>"
				+ "<producer id='p1' createdByUser='true'/><producer id='p2' createdByUser='true'/></subsystem></projects><interactions>"
				+ "<interaction type='0' from='p1' to='m1'/><interaction from='p2' to='m2'/>"
				+ "<interaction type='2' id='a' from='r' to='m1' duration='2.25'/>"
				+ "<interaction type='1' from='m1' to='p2'/><interaction type='1' from='m2' to='p1'/>"
				+ "</interactions></model>").getBytes(StandardCharsets.UTF_8));
		String out = this.run("export", in.getPath());
		assertEquals("p1", x(out, "//Task[UID='p2']/PredecessorLink/PredecessorUID"));
		assertEquals("1", x(out, "count(//Task[UID='p2']/PredecessorLink)"));
		assertEquals("p2", x(out, "//Task[UID='p1']/PredecessorLink/PredecessorUID"));
		assertEquals("PT2H15M0S", x(out, "//Assignment[UID='a']/Work"));
	}

	/**
	 * A wrong call returns false and keeps the reason.
	 */
	@Test
	public void wrongCallsReturnFalseWithReason() throws Exception {
		File notXml = this.tmp.newFile("not.xml");
		Files.write(notXml.toPath(), "not xml".getBytes(StandardCharsets.UTF_8));
		File empty = this.tmp.newFile("empty.xml");
		Files.write(empty.toPath(), "<Project><Tasks/></Project>".getBytes(StandardCharsets.UTF_8));
		String out = new File(this.tmp.getRoot(), "out.xml").getPath();
		String[][] calls = { {}, { "convert", EXAMPLE, out }, { "import", "missing.xml", out }, { "import", notXml.getPath(), out },
				{ "export", notXml.getPath(), out }, { "import", empty.getPath(), out } };
		for (String[] call : calls) {
			MSProject2003_XML_Main converter = new MSProject2003_XML_Main();
			assertFalse(String.join(" ", call), converter.a(call));
			assertNotNull(String.join(" ", call), converter.a());
		}
		assertFalse(new File(out).exists());
	}
}
