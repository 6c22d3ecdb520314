/*
 * Tests that extent files can be read into stages by ExtentFilesToStageSH and written from them by
 * ExtentFilesFromStageSH. An extent file is an XML document of object elements with typed field
 * values. Written output is either a zip with one entry per class or a single document, and POMS
 * entities are round-tripped back into their store. Other tests read a hand-written Material
 * document to check how values are typed and how update operations change collections in place
 * through JavaObjectsFromStageSH. They also check that bad input is reported to a Recorder or
 * refused, and that GUIDs are related to stored objects by ExtentFilesGUIDToStoreSH. The helpers
 * read, entries and hex write input files, unpack zips and encode serialized values.
 */
package oracle.communications.platform.ies.xfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.communications.platform.ies.MapFieldValue;
import oracle.communications.platform.ies.Recorder;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageHandlerContext;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.StageObjectOperation;
import oracle.communications.platform.ies.javaobjects.JavaObjectsFromStageSH;
import oracle.communications.platform.ies.javaobjects.JavaObjectsObjectFinder;
import oracle.communications.platform.ies.jpa.Child;
import oracle.communications.platform.ies.jpa.EntityKey;
import oracle.communications.platform.ies.jpa.JPAExternalReferenceResolver;
import oracle.communications.platform.ies.jpa.JPAObjectFinder;
import oracle.communications.platform.ies.jpa.JPAStoreToStageSH;
import oracle.communications.platform.ies.jpa.JPATest;
import oracle.communications.platform.ies.jpa.Parent;
import oracle.communications.platform.ies.poms.OrderLine;
import oracle.communications.platform.ies.poms.POMSStoreFromStageSH;
import oracle.communications.platform.ies.poms.POMSStoreToStageSH;
import oracle.communications.platform.ies.poms.POMSTest;
import oracle.communications.platform.ies.poms.PomsOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtentFilesTest {

	/**
	 * Holds two Material objects. In m-1, strings are quoted, the enum carries a format attribute,
	 * the data value is split across a line and must still read as the bytes of hello, and ref is
	 * a serialized UUID in hex. The null in m-2 is a bare word. m-1 points to m-2 by OID and m-2
	 * points back to m-1 by GUID, so the two form a cycle.
	 */
	public static final String MATERIAL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<extent>\n"
			+ " <object class=\"" + Material.class.getName() + "\" oid=\"m-1\" version=\"1\" guid=\"g-m1\">\n"
			+ "  <field name=\"name\">\"first\"</field>\n"
			+ "  <field name=\"count\">42</field>\n"
			+ "  <field name=\"amount\">12.50</field>\n"
			+ "  <field name=\"made\">1000</field>\n"
			+ "  <field name=\"kind\" format=\"enum_name\">DONE</field>\n"
			+ "  <field name=\"locale\">fr_CA</field>\n"
			+ "  <field name=\"data\">aGVs\nbG8=</field>\n"
			+ "  <field name=\"tags\"><element>\"a\"</element><element>\"b\"</element></field>\n"
			+ "  <field name=\"counts\"><key>\"x\"</key><value>1</value></field>\n"
			+ "  <field name=\"next\">oracle.communications.platform.ies.xfile.OID:m-2</field>\n"
			+ "  <field name=\"ref\">" + hex(new UUID(1, 2)) + "</field>\n"
			+ " </object>\n"
			+ " <object class=\"" + Material.class.getName() + "\" oid=\"m-2\" version=\"2\">\n"
			+ "  <field name=\"name\">null</field>\n"
			+ "  <field name=\"next\">oracle.communications.platform.ies.xfile.GUID:g-m1</field>\n"
			+ " </object>\n</extent>\n";

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The value serialized and written in hex, as the writer does for other types. */
	private static String hex(Object value) {
		// The checked IOException is wrapped in an unchecked one so that the static MATERIAL
		// initializer can call this method.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(value);
			out.close();
			// Signum 1 reads the bytes as a positive number. The stream starts with the
			// serialization magic 0xACED, whose first hex digit is not zero, so toString(16) loses
			// no leading digit.
			return new BigInteger(1, bytes.toByteArray()).toString(16);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes the text into a file of that name and reads it into a stage. */
	public static Stage read(File file, String text, Recorder listener) throws IOException {
		// The file's name decides how it is read: the .txt case below is refused.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		Stage stage = new Stage();
		new ExtentFilesToStageSH(file).processStage(stage, listener);
		return stage;
	}

	/**
	 * Maps each entry name in the zip to its content decoded as UTF-8.
	 */
	private static Map<String, String> entries(File zip) throws IOException {
		Map<String, String> entries = new HashMap<String, String>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads the current entry until read returns -1 at its end.
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			entries.put(entry.getName(), new String(out.toByteArray(), StandardCharsets.UTF_8));
		}
		in.close();
		return entries;
	}

	@Test
	public void exportedStageIsWrittenToAZip() throws Exception {
		POMSTest.fill();
		POMSTest.em().getTransaction().begin();
		POMSTest.em().createQuery("UPDATE OrderLine l SET l.product = NULL WHERE l.lineNo = 1").executeUpdate();
		POMSTest.em().getTransaction().commit();
		Stage stage = POMSTest.export(POMSStoreToStageSH.EXPORT_EXCLUDE, null, new Recorder());
		// A query on the stage is what gets written to config.txt.
		stage.getQueries().add(POMSTest.QUERY);
		File zip = folder.newFile("material.zip");
		Recorder listener = new Recorder();

		new ExtentFilesFromStageSH(zip).processStage(stage, listener);

		assertTrue(listener.errors.isEmpty());
		Map<String, String> entries = entries(zip);
		// The three entries are config.txt plus one per entity class, each named by its class.
		assertEquals(3, entries.size());
		// Each query is written followed by a space and a newline.
		assertEquals(POMSTest.QUERY + " \n", entries.get("config.txt"));
		String orders = entries.get(PomsOrder.class.getName());
		assertTrue(orders.contains("guid=\"g-A\"") && orders.contains("version=\"0\""));
		assertTrue(orders.contains("<field name=\"code\">\"A\"</field>"));
		// Dates are written as milliseconds and strings in quotes.
		assertTrue(orders.contains("<field name=\"created\">1000000</field>"));
		assertTrue(orders.contains("<field format=\"enum_name\" name=\"status\">OPEN</field>"));
		// A reference inside a collection is written as an OID of the form OID:class name.
		assertTrue(orders.contains("<element>oracle.communications.platform.ies.xfile.OID:" + OrderLine.class.getName()));
		String lines = entries.get(OrderLine.class.getName());
		// The order has a GUID, so the line refers to it by GUID rather than by OID.
		assertTrue(lines.contains("<field name=\"order\">oracle.communications.platform.ies.xfile.GUID:g-A</field>"));
		assertTrue(lines.contains("<field name=\"product\">null</field>"));
	}

	@Test
	public void entitiesMakeTheRoundTripThroughAZipAndOneDocument() throws Exception {
		POMSTest.fill();
		Stage stage = POMSTest.export(POMSStoreToStageSH.EXPORT_EXCLUDE, null, new Recorder());
		File zip = folder.newFile("material.zip");
		new ExtentFilesFromStageSH(zip).processStage(stage, new Recorder());
		// Empties the store so that the import at the end has to recreate the order.
		POMSTest.clear();

		Recorder listener = new Recorder();
		Stage read = new Stage();
		new ExtentFilesToStageSH(zip).processStage(read, listener);
		assertEquals(3, read.getStageObjects().size());
		StageObject order = read.getObject(new GUID("g-A"));
		// Each read object can be looked up by its GUID and by its OID, and both give the same
		// object.
		assertSame(order, read.getObject(order.getMetadata(MetadataKeys.OID_KEY)));
		// An empty map field comes back as an empty MapFieldValue.
		assertTrue(((MapFieldValue) order.getFieldValue("counts")).getValues().isEmpty());
		File one = new File(folder.getRoot(), "one.xml");
		// This handler is given a path ending in .xml, so it writes one document instead of a zip.
		new ExtentFilesFromStageSH(one.getPath()).processStage(read, listener);
		Stage again = new Stage();
		new ExtentFilesToStageSH(one).processStage(again, listener);
		assertEquals(3, again.getStageObjects().size());
		// Writes the twice-converted stage back into the store, and assertOrderBack checks the
		// result.
		POMSTest.importStage(new POMSStoreFromStageSH(POMSTest.UNIT), again, listener);

		assertTrue(listener.errors.isEmpty() && listener.warnings.isEmpty());
		POMSTest.assertOrderBack();
	}

	@Test
	public void valuesAreTypedByTheFields() throws Exception {
		Recorder listener = new Recorder();
		Stage stage = read(folder.newFile("material.xml"), MATERIAL, listener);

		assertTrue(listener.errors.isEmpty() && listener.warnings.isEmpty());
		assertSame(stage.getObject(new OID("m-1")), stage.getObject(new GUID("g-m1")));
		// The version attribute is kept as metadata text.
		assertEquals("1", stage.getObject(new OID("m-1")).getMetadata(MetadataKeys.VERSION_KEY));
		Material first = (Material) stage.getObject(new OID("m-1")).instantiateStageObject(new StageHandlerContext());
		assertEquals("first", first.name);
		// The written 42 becomes a long because the count field's type says so.
		assertEquals(42L, first.count);
		assertEquals(new BigDecimal("12.50"), first.amount);
		assertEquals(new Date(1000), first.made);
		assertEquals(Material.Kind.DONE, first.kind);
		assertEquals(Locale.CANADA_FRENCH, first.locale);
		assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), first.data);
		assertEquals(Arrays.asList("a", "b"), first.tags);
		assertEquals(Collections.singletonMap("x", 1), first.counts);
		// m-2 was written with a null name, and its GUID reference leads back to m-1.
		assertNull(first.next.name);
		assertSame(first, first.next.next);
		assertEquals(new UUID(1, 2), first.ref);
	}

	@Test
	public void anExportedStageIsWrittenToOneDocumentAgainOrToANamedZip() throws Exception {
		POMSTest.fill();
		Stage stage = POMSTest.export(POMSStoreToStageSH.EXPORT_EXCLUDE, null, new Recorder());
		File one = new File(folder.getRoot(), "one.xml");
		File zip = new File(folder.getRoot(), "named.zip");
		Recorder listener = new Recorder();

		ExtentFilesFromStageSH handler = new ExtentFilesFromStageSH(one.getPath());
		handler.processStage(stage, listener);
		// Writing the same stage twice through one handler still reads back as three objects, not
		// six.
		handler.processStage(stage, listener);
		// A path ending in .zip produces an archive like the one in the first test.
		new ExtentFilesFromStageSH(zip.getPath()).processStage(stage, listener);

		Stage read = new Stage();
		new ExtentFilesToStageSH(one).processStage(read, listener);
		assertTrue(listener.errors.isEmpty());
		assertEquals(3, read.getStageObjects().size());
		assertEquals(3, entries(zip).size());
	}

	@Test
	public void archivesSkipTheirDirectoriesAndManifest() throws Exception {
		File jar = folder.newFile("material.jar");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar));
		// A directory entry and a manifest precede the one entry that holds MATERIAL.
		out.putNextEntry(new ZipEntry("META-INF/"));
		out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
		out.write("Manifest-Version: 1.0\n".getBytes(StandardCharsets.UTF_8));
		out.putNextEntry(new ZipEntry(Material.class.getName()));
		out.write(MATERIAL.getBytes(StandardCharsets.UTF_8));
		out.close();
		Recorder listener = new Recorder();
		Stage stage = new Stage();

		new ExtentFilesToStageSH(jar).processStage(stage, listener);

		assertTrue(listener.errors.isEmpty());
		// Only the two Material objects are read, so the directory and the manifest add neither
		// objects nor errors.
		assertEquals(2, stage.getStageObjects().size());
	}

	@Test
	public void operationsInFilesUpdateCollectionsInPlace() throws Exception {
		// The tags update removes a and adds c. The counts update removes key x, whose value 0 is
		// ignored, and adds y with 2.
		Stage stage = read(folder.newFile("update.xml"), "<extent operation=\"update\">"
				+ "<object class=\"" + Material.class.getName() + "\" oid=\"u-1\" version=\"1\">"
				+ "<field name=\"name\">\"first\"</field>"
				+ "<field name=\"tags\" operation=\"update\"><element operation=\"remove\">\"a\"</element>"
				+ "<element>\"c\"</element></field>"
				+ "<field name=\"counts\" operation=\"update\"><key operation=\"remove\">\"x\"</key><value>0</value>"
				+ "<key>\"y\"</key><value>2</value></field></object></extent>", new Recorder());
		Material existing = new Material();
		existing.name = "first";
		existing.tags = new ArrayList<String>(Arrays.asList("a", "b"));
		List<String> tags = existing.tags;
		existing.counts = new HashMap<String, Integer>(Collections.singletonMap("x", 1));
		// The existing object is the target the finder matches, so it is updated instead of a new
		// one being added.
		List<Object> target = new ArrayList<Object>(Arrays.asList(existing));
		Recorder listener = new Recorder();

		new JavaObjectsFromStageSH(target, new JavaObjectsObjectFinder(), null).processStage(stage, listener);

		assertTrue(listener.errors.isEmpty());
		assertEquals(1, target.size());
		// The same list instance is kept, which shows the collection changed in place.
		assertSame(tags, existing.tags);
		assertEquals(Arrays.asList("b", "c"), existing.tags);
		assertEquals(Collections.singletonMap("y", 2), existing.counts);

		// A skipped field makes its own object an update; the extent's operation holds for the next.
		stage = read(folder.newFile("skip.xml"), "<extent operation=\"create\">"
				+ "<object class=\"" + Material.class.getName() + "\" oid=\"s-1\" version=\"1\">"
				+ "<field name=\"name\" mode=\"skip\">\"kept\"</field></object>"
				+ "<object class=\"" + Material.class.getName() + "\" oid=\"s-2\" version=\"1\"/></extent>", new Recorder());
		assertEquals(StageObjectOperation.update, stage.getObject(new OID("s-1")).getOperation());
		assertEquals(StageObjectOperation.create, stage.getObject(new OID("s-2")).getOperation());
	}

	@Test
	public void badFilesReachTheListenerOrAreRefused() throws Exception {
		Recorder listener = new Recorder();
		// An object with no oid or version gives two errors.
		read(folder.newFile("bad.xml"), "<extent><object class=\"" + Material.class.getName() + "\"/></extent>", listener);
		assertEquals(2, listener.errors.size());

		listener = new Recorder();
		// An unknown element gives two errors.
		read(folder.newFile("unknown.xml"), "<extent><thing/></extent>", listener);
		assertEquals(2, listener.errors.size());

		// A serialized value of a class the field does not take is not read.
		listener = new Recorder();
		read(folder.newFile("value.xml"), "<extent><object class=\"" + Material.class.getName()
				+ "\" oid=\"v-1\" version=\"1\"><field name=\"ref\">" + hex(new File("v")) + "</field></object></extent>", listener);
		assertEquals(1, listener.errors.size());

		try {
			// An unsupported extension throws at once instead of being reported.
			read(folder.newFile("material.txt"), MATERIAL, listener);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void stagedGuidsAreRelatedThroughTheResolver() throws Exception {
		new JPATest().fill();
		Stage stage = new Stage();
		new JPAStoreToStageSH(JPATest.UNIT, Arrays.asList("SELECT p FROM Parent p", "SELECT c FROM Child c"))
				.processStage(stage, new Recorder());
		// Only Parent 1 gets a GUID, so the resolver should map g-p to that stored Parent.
		stage.getObject(new EntityKey(Parent.class.getName(), 1L)).setMetadata(MetadataKeys.GUID_KEY, new GUID("g-p"));
		JPAExternalReferenceResolver resolver = new JPAExternalReferenceResolver(JPATest.UNIT);
		Recorder listener = new Recorder();

		new ExtentFilesGUIDToStoreSH(resolver, new JPAObjectFinder()).processStage(stage, listener);

		assertTrue(listener.errors.isEmpty());
		assertEquals(1L, ((Parent) resolver.getObject(new GUID("g-p"))).id);
		// Giving the same GUID to a Child as well is reported as a single IOException through the
		// listener.
		stage.getObject(new EntityKey(Child.class.getName(), 10L)).setMetadata(MetadataKeys.GUID_KEY, new GUID("g-p"));
		new ExtentFilesGUIDToStoreSH(resolver, new JPAObjectFinder()).processStage(stage, listener);
		assertEquals(1, listener.errors.size());
		assertTrue(listener.errors.get(0) instanceof IOException);
	}
}
