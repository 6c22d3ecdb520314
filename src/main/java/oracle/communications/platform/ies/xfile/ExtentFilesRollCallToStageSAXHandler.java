/*
 * SAX handler that fills a stage from extent XML: each <object> element becomes a new StageObject
 * added to the stage, with metadata and stage indexes for its oid attribute and, if present, its
 * guid.
 */
package oracle.communications.platform.ies.xfile;

import oracle.communications.platform.ies.Stage;
import oracle.communications.platform.ies.StageObject;
import oracle.communications.platform.ies.StageProcessingListener;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class ExtentFilesRollCallToStageSAXHandler extends DefaultHandler2 {
	
	private Stage stage;
	private StageProcessingListener listener;
	
	public ExtentFilesRollCallToStageSAXHandler(Stage stage, StageProcessingListener listener) {
		this.stage = stage;
		this.listener = listener;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// <extent>, field, element, key and value elements are accepted and ignored; any other
		// name is reported to the listener as a SAXException, and parsing goes on.
		if(!qName.equals("extent")) {
			if(qName.equals("object")) {
				StageObject stageObject = new StageObject();
				stage.addObject(stageObject);
				String oid = attributes.getValue("oid");
				// The object is already in the stage here, so a missing oid leaves it there with
				// no OID metadata or index.
				if(oid == null) {
					this.listener.exceptionOccurred(new SAXException());
					return;
				}
				stageObject.setMetadata(MetadataKeys.OID_KEY, new OID(oid));
				stage.addIndex(new OID(oid), stageObject);
				String guid = attributes.getValue("guid");
				if(guid != null) {
					stageObject.setMetadata(MetadataKeys.GUID_KEY, new GUID(guid));
					stage.addIndex(new GUID(guid), stageObject);
				}
			} else if(qName.equals("field") || qName.equals("element") || qName.equals("key") || qName.equals("value")) {				
			} else {				
				listener.exceptionOccurred(new SAXException());
				return;
			}
		}
	}
}
