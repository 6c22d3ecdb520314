/*
 * Writes every object of a stage out as XML extent files. processStage groups the objects by their
 * least-derived persistent class, optionally clears configured relationship fields, and gives each
 * object without an OID one numbered within its group. Only after that do the convert methods run,
 * since they read every object's OID without a null check. The object-level convert builds one DOM
 * element per object, the field-level convert recurses through collection, map and reference
 * values, and indent shifts the serialized text under the <extent> wrapper. Output is either one
 * XML file or a zip holding one entry per class plus a config.txt of the stage's queries.
 */
package oracle.communications.platform.ies.xfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.communications.platform.ies.CollectionFieldValue;
import oracle.communications.platform.ies.ExternalReferenceFieldValue;
import oracle.communications.platform.ies.FieldValue;
import oracle.communications.platform.ies.FundamentalFieldValue;
import oracle.communications.platform.ies.MapFieldValue;
import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageHandler;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.StageProcessingListener;
import oracle.communications.platform.ies.StageReferenceFieldValue;
import oracle.communications.platform.ies.TransactionHelper;
import oracle.communications.platform.persistence.AttributeMetadata;
import oracle.communications.platform.persistence.EntityMetadata;
import oracle.communications.platform.persistence.PersistenceManager;
import oracle.communications.platform.persistence.impl.PersistentImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExtentFilesFromStageSH implements StageHandler {

	private static final Logger log = Logger.getLogger("oracle.communications.platform.ies");

	private File outFile;

	private String outFileName;

	/**
	 * Set only by the String constructor; a name that does not end in ".xml" is written as a zip.
	 */
	private boolean singleXml = false;

	/**
	 * Maps an exact class name to the field names that processStage sets to null before export;
	 * when this is null or empty no fields are cleared.
	 */
	private Map<String, ArrayList<String>> entityRelationMap = null;

	/**
	 * These two are reassigned in processStage for each object while a relation map is present, so
	 * after a call they hold the values from the last object handled.
	 */
	String clzName = null;

	ArrayList<String> relationList = new ArrayList<String>();

	
	/**
	 * Output goes to a zip at outFile, with the listed relationship fields cleared for each class.
	 */
	public ExtentFilesFromStageSH(File outFile,Map<String, ArrayList<String>> entityRelationMap) {
		this.outFile = outFile;
		this.entityRelationMap=entityRelationMap;
	}
	
	public ExtentFilesFromStageSH(File outFile) {
		this.outFile = outFile;
	}

	/**
	 * The name is kept so processStage can test its suffix; any other name still produces a zip at
	 * the same path.
	 */
	public ExtentFilesFromStageSH(String outFile) {
		this.outFile = new File(outFile);
		this.outFileName = outFile;
		singleXml = true;
	}

	@Override
	public void processStage(Stage stage, StageProcessingListener listener) {
		Map<String, Collection<StageObject>> stageObjectsXLDC = new HashMap<String, Collection<StageObject>>();
		Collection<String> queries = stage.getQueries();
		log.info("In processStage of ExtentFilesFromStageSH");
		// Objects are bucketed by least-derived class; a class that cannot be loaded aborts the
		// whole call before any file is written.
		for(StageObject stageObject : stage.getStageObjects()) {
			String ldc = getLeastDerivedClass(stageObject.getClassName());
			if(ldc == null) {
				listener.exceptionOccurred(new IllegalArgumentException());
				return;
			}
			Collection<StageObject> stageObjects = stageObjectsXLDC.get(ldc);
			if(stageObjects == null) {
				// Each group is a HashSet, so write order inside a group follows hashing, not
				// stage order.
				stageObjects = new HashSet<StageObject>();
				stageObjectsXLDC.put(ldc, stageObjects);
			}
			
			// Matching uses the exact class name, so a subclass is cleared only if it has its own
			// entry in the map.
			if (entityRelationMap != null && entityRelationMap.size() > 0) {
				clzName = stageObject.getClassName();
				relationList = entityRelationMap.get(clzName);
				if (relationList != null) {
					// clear the relationship fields of this object
					for (int i = 0; i < relationList.size(); i++) {
						stageObject.setFieldValue(relationList.get(i), null);
					}
				}
			}

			stageObjects.add(stageObject);
		}
		// OIDs are assigned before any conversion because convert reads the OID of every object.
		// Numbering restarts for each class: objects without an OID in group com.x.Foo get
		// com.x.Foo-0, com.x.Foo-1 and so on in set order, while objects that already carry an OID
		// keep it and use no number.
		for(Map.Entry<String, Collection<StageObject>> entry : stageObjectsXLDC.entrySet()) {
			Counter counter = new Counter();
			Collection<StageObject> stageObjects = entry.getValue();
			for(StageObject stageObject : stageObjects) {
				OID oid = (OID) stageObject.getMetadata(oracle.communications.platform.ies.xfile.MetadataKeys.OID_KEY);
				if(oid == null) {
					oid = new OID(entry.getKey()+"-"+counter.getNextValue());
					stageObject.setMetadata(oracle.communications.platform.ies.xfile.MetadataKeys.OID_KEY, oid);
				}
				
			}
		}

		// Single-file mode puts every class group under one <extent> root.
		if(singleXml && outFileName.endsWith(".xml")) {
			try {
				File fileName = new File(outFileName);
				// createNewFile returns false for an existing file; the FileOutputStream then
				// truncates it.
				fileName.createNewFile();
				FileOutputStream out = new FileOutputStream(fileName);
				OutputStreamWriter doutStr = new OutputStreamWriter(out, "UTF-8"); 
				doutStr.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				doutStr.write("<extent>\n");
				for(Map.Entry<String, Collection<StageObject>> entry : stageObjectsXLDC.entrySet()) {
					String ldc = entry.getKey();
					Collection<StageObject> stageObjects = entry.getValue();
					for(StageObject stageObject : stageObjects) {
						String xml = convert(stage, ldc, stageObject);
						// Each serialized object is trimmed and indented two spaces so it nests
						// under <extent>.
						xml = indent(xml.trim(),2);
						doutStr.write(xml);
						doutStr.write("\n");
					}
					doutStr.flush();
				}
				doutStr.write("</extent>\n");
				doutStr.flush();
				doutStr.close();
				out.close();
			}catch(IOException e) {
				listener.exceptionOccurred(e);
				log.severe("IOException, FileNotfoundException, or UnsupportedEncodingException occured when attempting to process XML Stage Handler.");
				return;
			}	
		}else {
			// Zip mode writes one entry per least-derived class, named after it, and each entry is
			// a complete XML document.
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outFile))) {
				for(Map.Entry<String, Collection<StageObject>> entry : stageObjectsXLDC.entrySet()) {

					String ldc = entry.getKey();
					Collection<StageObject> stageObjects = entry.getValue();
					ZipEntry ze = new ZipEntry(ldc);
					out.putNextEntry(ze);
					// The writer is left open because closing it would close the zip stream; the
					// flush at the end of the entry pushes its buffered text into this entry
					// before the next putNextEntry.
					OutputStreamWriter dout = new OutputStreamWriter(out, "UTF-8"); 
					dout.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
					dout.write("<extent>\n");
					for(StageObject stageObject : stageObjects) {
						String xml = convert(stage, ldc, stageObject);
						xml = indent(xml.trim(),2);
						dout.write(xml);
						dout.write("\n");
					}
					dout.write("</extent>\n");
					dout.flush();
				}
				// save queries to out
				ZipEntry ze = new ZipEntry("config.txt");
				// Each query goes on its own line followed by a space; an empty query collection
				// leaves an empty entry.
				out.putNextEntry(ze);
				OutputStreamWriter dout = new OutputStreamWriter(out, "UTF-8"); 
				for(String query : queries) {
					dout.write(query+" \n");
				}
				dout.flush();
				out.close();
			} catch(IOException e) {
				listener.exceptionOccurred(e);
				log.severe("IOException thrown when creating XML data files. ");
				return;
			}
		}

	}

	/**
	 * Loads the class and walks up its superclasses until the direct superclass is PersistentImpl,
	 * then returns that class's name; for C extends B extends PersistentImpl it returns B. It
	 * returns null only when the class cannot be loaded.
	 */
	private String getLeastDerivedClass(String className) {
		Class clazz;
		try {
			clazz = Class.forName(className);
		} catch (ClassNotFoundException e) {
			log.severe("Unable to create class identified by the string: "+className);
			return null;
		}
		while(!PersistentImpl.class.getCanonicalName().equals(clazz.getSuperclass().getCanonicalName())) {
			clazz = clazz.getSuperclass();
		}
		return clazz.getName();
	}

	/**
	 * Builds an <object> element with class, oid, version (default 0) and optional guid and
	 * operation attributes. It then adds one <field> child for each field value whose name matches
	 * an attribute in the entity metadata, so fields unknown to the metadata are dropped. Only
	 * this element is serialized, indented and without an XML declaration.
	 */
	private String convert(Stage stage, String ldc, StageObject stageObject) throws IOException {
		Document document;
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// A configuration failure is wrapped so that callers only handle IOException.
			IOException ex = new IOException();
			ex.initCause(e);
			throw ex;
		}

		Element objectE = document.createElement("object");
		objectE.setAttribute("class", stageObject.getClassName());
		OID oid = (OID)stageObject.getMetadata(MetadataKeys.OID_KEY);
		objectE.setAttribute("oid", oid.getStringValue());
		String version = (String)stageObject.getMetadata(MetadataKeys.VERSION_KEY);
		if(version == null) {
			version = "0";
		}
		objectE.setAttribute("version", version);
		GUID guid = (GUID)stageObject.getMetadata(MetadataKeys.GUID_KEY);
		if(guid != null) {
			objectE.setAttribute("guid", guid.getAsString());
		}

		if(stageObject.getOperation() != null) {
			objectE.setAttribute("operation", stageObject.getOperation().name());
		}
		Map<String, FieldValue> valueXField = stageObject.getFieldValues();
		for(Map.Entry<String, FieldValue> entry : valueXField.entrySet()) {
			
			PersistenceManager imgr = null;
			// A persistence manager and a metadata lookup are made again for every field of the
			// object.
			imgr = TransactionHelper.makePersistenceManager();
			EntityMetadata et = null;
			try {
				et = imgr.getEntityMetadata(Class.forName(stageObject.getClassName()));
			} catch (ClassNotFoundException e) {

			}

			AttributeMetadata[] attr = et.getAttributes();
			if (attr != null) {
				// Compares the field name against each attribute; a match appends a <field> and
				// recurses into its value.
				for (int i = 0; i < attr.length; i++) {
					String fieldName = entry.getKey();
					if (fieldName.equals(attr[i].getName())) {
							FieldValue value = entry.getValue();
							Element fieldE = document.createElement("field");
							objectE.appendChild(fieldE);
							fieldE.setAttribute("name", fieldName);
							convert(stage, fieldE, value);				
					}
				}
			}
		}

		TransformerFactory f = TransformerFactory.newInstance();
		try {
			Transformer xform = f.newTransformer();
			xform.setOutputProperty(OutputKeys.INDENT, "yes");
			xform.setOutputProperty(OutputKeys.METHOD, "xml");
			xform.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");
			xform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			xform.setOutputProperty(OutputKeys.ENCODING, "UTF-8");			
			StringWriter out = new StringWriter();
			xform.transform(new DOMSource(objectE), new StreamResult(out));
			out.close();
			return out.toString();
		} catch(TransformerConfigurationException e) {
			IOException ex = new IOException();
			ex.initCause(e);
			log.severe("TransformerConfigurationException thrown when creating the XML stream. ");
			throw ex;
		} catch(TransformerException e) {
			IOException ex = new IOException();
			ex.initCause(e);
			log.severe("TransformerException thrown transforming entity to XML stream. ");
			throw ex;
		}
	}

	/**
	 * Writes one FieldValue into nodeE. Fundamental values become text, and collections and maps
	 * become <element> or <key>/<value> children converted recursively. Stage references become
	 * the referenced object's OID or GUID with a type prefix, and external references must carry a
	 * GUID. A null value leaves the node empty, and any other type throws
	 * UnsupportedOperationException.
	 */
	private void convert(Stage stage, Element nodeE, FieldValue value) throws IOException {
		if(value instanceof FundamentalFieldValue) {
			String text = "";
			Object dvalue = ((FundamentalFieldValue)value).getValue();
			// Class checks use exact equality, so a subclass of a listed type falls through to the
			// later array, enum or serialization branches. A null value becomes the bare text
			// null, and a string is wrapped in double quotes, so abc is written as "abc".
			if(dvalue==null){
				text = "null";
			} else if(String.class.equals(dvalue.getClass())) {
				text = "\""+dvalue.toString()+"\"";
			} else if(Character.class.equals(dvalue.getClass())) {
				text = arrayTextforSingleChar(dvalue);
			} else if(Boolean.class.equals(dvalue.getClass())||Long.class.equals(dvalue.getClass())||AtomicInteger.class.equals(dvalue.getClass())||AtomicLong.class.equals(dvalue.getClass())||
					Integer.class.equals(dvalue.getClass())||Short.class.equals(dvalue.getClass())||Byte.class.equals(dvalue.getClass())||Double.class.equals(dvalue.getClass())||
					Float.class.equals(dvalue.getClass())||Number.class.equals(dvalue.getClass())||BigDecimal.class.equals(dvalue.getClass())||BigInteger.class.equals(dvalue.getClass())||
					Locale.class.equals(dvalue.getClass())) {
				text = dvalue.toString();
			} else if(Date.class.equals(dvalue.getClass())) {
				// Dates are written as milliseconds since the epoch.
				text = String.valueOf(((Date)dvalue).getTime());
			} else if(dvalue.getClass().isArray()) {
				// char arrays use per-character quoting and byte arrays Base64. Other arrays join
				// each element's toString with commas, so int[]{1,2} gives "1,2".
				if (dvalue.getClass().getComponentType().toString().equals("char")){
	                  text = arrayTextforChar(dvalue);
				}else if (dvalue instanceof byte[] || dvalue instanceof Byte[]){
					// Byte[] elements are unboxed one by one so both byte array kinds share the
					// Base64 path.
					byte[] b = new byte[Array.getLength(dvalue)];
					for(int i=0;i<b.length;i++) {
						b[i] = (Byte)Array.get(dvalue, i);
					}
					text = Base64.getEncoder().encodeToString(b);
				}else{
					text = arrayText(dvalue);
				}
			} else if(dvalue.getClass().isEnum()) {
				// The format attribute marks the text as the enum constant's name.
				nodeE.setAttribute("format", "enum_name");
				text = ((Enum)dvalue).name();
			} else {
				// serialize the value and write its bytes as hex
				text = "";
				char[] hex = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bout);
				boolean serializable=false;
				Class clazz=dvalue.getClass();
				// The loop body runs at most once. If the class is not serializable the method
				// returns and the node stays empty. Otherwise the value is written with Java
				// serialization and each byte becomes two lowercase hex digits, high nibble first,
				// so byte 0x7e gives 7e.
				while(!serializable) {
					serializable=checkClassSerializable(clazz);
					if(!serializable) {
						out.close();
						return;
					}
					out.writeObject(dvalue);
					out.close();
					byte[] b = bout.toByteArray();
					for(int i=0;i<b.length;i++) {
						text = text + hex[(b[i] & 0xf0)>>4];
						text = text + hex[b[i] & 0x0f];
					}
				}
			}
			nodeE.setTextContent(text);
		} else if(value instanceof CollectionFieldValue) {
			// The collection's field operation goes on the field node, and its own operation is
			// copied onto every <element> child.
			if(((CollectionFieldValue)value).getFieldOperation()!=null) {
				nodeE.setAttribute("operation", ((CollectionFieldValue)value).getFieldOperation().name());
			}
			for(FieldValue dvalue : ((CollectionFieldValue)value).getValues()) {
				Element elementE = nodeE.getOwnerDocument().createElement("element");
				if(value.getOperation() != null ) {
					elementE.setAttribute("operation", value.getOperation().name());
				}	
				nodeE.appendChild(elementE);
				convert(stage, elementE, dvalue);
			}		
		} else if(value instanceof MapFieldValue) {
			if(((MapFieldValue)value).getFieldOperation()!=null) {
				nodeE.setAttribute("operation", ((MapFieldValue)value).getFieldOperation().name());
			}					
			for(Map.Entry<FieldValue, FieldValue> entry : ((MapFieldValue)value).getValues().entrySet()) {
				Element keyE = nodeE.getOwnerDocument().createElement("key");
				// Each key carries its own operation; the values get none.
				if(entry.getKey().getOperation()!=null){
					keyE.setAttribute("operation", entry.getKey().getOperation().name());
				}
				nodeE.appendChild(keyE);
				convert(stage, keyE, entry.getKey());
				Element valueE = nodeE.getOwnerDocument().createElement("value");
				nodeE.appendChild(valueE);
				convert(stage, valueE, entry.getValue());
			}				
		} else if(value instanceof StageReferenceFieldValue) {
			// The referenced object must be in this stage, otherwise IOException. The text is the
			// prefixed OID, replaced by the prefixed GUID when both are present; with no OID the
			// node gets null text.
			StageObject stageObject = stage.getObject(((StageReferenceFieldValue)value).getIndex());
			if(stageObject == null) {
				throw new IOException();
			}
			String text = null;
			OID oid = (OID)stageObject.getMetadata(MetadataKeys.OID_KEY);
			if(oid!=null){
				text = "oracle.communications.platform.ies.xfile.OID:"+oid.getStringValue();				
			}
			GUID guid = (GUID)stageObject.getMetadata(MetadataKeys.GUID_KEY);
			if(oid!=null && guid != null) {
				text = "oracle.communications.platform.ies.xfile.GUID:"+guid.getAsString();
			}
			nodeE.setTextContent(text);
		} else if(value instanceof ExternalReferenceFieldValue) {
			Object key = ((ExternalReferenceFieldValue)value).getKey();
			// Only GUID keys can be written; any other key type raises IOException.
			if(!(key instanceof GUID)) {
				throw new IOException();
			}
			nodeE.setTextContent("oracle.communications.platform.ies.xfile.GUID:"+((GUID)key).getAsString());			
		} else if(value != null) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Joins each element's toString with commas and drops the final comma; an empty array gives an
	 * empty string.
	 */
	private String arrayText(Object obj) {
		String res = "";
		if(obj.getClass().isArray()) {
			int size = Array.getLength(obj);
			for(int i = 0;i<size;i++) {
				res = res + Array.get(obj, i).toString()+",";
			}
		}
	  	if(res!=null && res.length() > 0) {
	  		res = res.substring(0, res.length()-1);
	  	}
		return res;
	}	

	private String arrayTextforChar(Object obj) {
		String res = "";
		if(obj.getClass().isArray()) {
			int size = Array.getLength(obj);
			for(int i = 0;i<size;i++) {
				res = res + Array.get(obj, i).toString();
			}
		}
		StringBuffer out = new StringBuffer();
		char[] chars = res.toCharArray();
		boolean plain =false;
        int firstChar  = chars.length > 0 ? chars[0] : 0;
        if((firstChar >=65 && firstChar <= 90)||(firstChar>=97 && firstChar <=122)) {
        	plain = true;
        }
		for(int i=0;i<chars.length;i++){
			char aChar = chars[i];
			if(plain) {
				out.append("'"+aChar+"'");
				out.append(",");
			} else {
				out.append("'");
				out.append(String.format("\\u%04x", new Long(aChar)));
				out.append("'");
				out.append(",");
			}
		}
		res = out.toString();

	  	if(res!=null && res.length() > 0) {
	  		res = res.substring(0, res.length()-1);
	  	}
		return res;
	}
	//for single character
	private String arrayTextforSingleChar(Object obj) {
		String res = "";
		res = String.valueOf(obj);
		StringBuffer out = new StringBuffer();
		char[] chars = res.toCharArray();
		boolean plain = false;
		int firstChar = chars[0];
		if ((firstChar >= 65 && firstChar <= 90) || (firstChar >= 97 && firstChar <= 122)) {
			plain = true;
		}
		for (int i = 0; i < chars.length; i++) {
			char aChar = chars[i];
			if (plain) {
				out.append("'" + aChar + "'");
				out.append(",");
			} else {
				out.append("'");
				out.append(String.format("\\u%04x", new Long(aChar)));
				out.append("'");
				out.append(",");
			}
		}
		res = out.toString();

		if (res != null) {
			res = res.substring(0, res.length() - 1);
		}
		return res;
	}

	/**
	 * Sequence for one class's generated OIDs, starting at 0; getNextValue returns the current
	 * value and then increments it.
	 */
	private static class Counter {
		private int counter = 0;

		public Counter() {
		}

		public int getNextValue() {
			return counter++;
		}
	}

	
	/**
	 * Puts amt spaces before the text and after every \n or \r\n break, and rewrites each break as
	 * \n. With amt 2, <a>\r\n<b/> becomes two lines that each start with two spaces.
	 */
	private String indent(String string, int amt)
	{
		String istr = "";
		for(int i=0;i<amt;i++)
			{
				istr+=" ";
			}
		Pattern pattern = Pattern.compile("(\\n|\\r\\n)");
		Matcher matcher = pattern.matcher(string);
		return istr + matcher.replaceAll("\n"+istr);
	}

	/**
	 * Looks only at the interfaces the class itself declares, in order. The first that is
	 * java.io.Serializable gives true, the first that is TypeRegistry gives false, and a class
	 * declaring neither gives true.
	 */
	private boolean checkClassSerializable(Class clazz) {
		Class[] implIntrface = clazz.getInterfaces();
		Class tmpClaz=null;
		for(int i=0; i<implIntrface.length; i++) {
			tmpClaz=implIntrface[i];
			if(tmpClaz.getName().equals("java.io.Serializable")) {
				return true;
			} else if(tmpClaz.getName().equals("oracle.communications.platform.persistence.TypeRegistry")) {
				return false;
			}
		}
		return true;
	}
}
