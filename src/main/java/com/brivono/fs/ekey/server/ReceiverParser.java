package com.brivono.fs.ekey.server;

import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.database.LocalDatabase;
import com.brivono.fs.ekey.tools.BitConverter;

import java.io.ByteArrayInputStream;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;

/**
 * Writes roster data (source 1) or listing data (source 2) into the local database. Input may
 * arrive over several buffers with '|'-terminated records.
 */
public class ReceiverParser {

	private LocalDatabase localDB;
	private int receiverSource;
	private int fieldHeaderCount;
	private int totalRecords;
	private boolean addRecords;
	private String existingString;
	private String bufferString;
	private String dsSyncError;
    private final int progressFrequency                             = 100;
    private final int eventCode                                     = EventCode.SYNC_CLIENT_PROCESS_PROGRESS;
    private int fieldHeaderZipIndex                                 = 0;

	
	
	/**
	 * addRecords must be set before removeXML, which picks the record start from it. A first
	 * buffer without "<Deletes" counts as a full download and wipes existing data first.
	 */
	public ReceiverParser(int source, byte[] buffer, LocalDatabase localDatabase, int sizeOfBuffer){
		this.receiverSource = source;
		this.localDB = localDatabase;
		this.existingString = new String();
		dsSyncError = "";
		this.addRecords = isFullDownload(buffer);
		byte[] cDataStart = removeXML(buffer,sizeOfBuffer);
		if(cDataStart.length != 0){
			// The field count is needed before deleteAllListings uses it.
			if(receiverSource == 2) getListingFieldHeaderCount(buffer);
			getRecordCount(buffer);
			if(addRecords){
				if(receiverSource == 1) localDB.deleteAllRoster();
				else if(receiverSource == 2) localDB.deleteAllListings(fieldHeaderCount);
			}
			parseBytes(cDataStart, cDataStart.length);
		}
	}
	
	/**
	 * Always replaces all listings. The zip index stays 0 when no field is named zip.
	 */
	public ReceiverParser(Element docEl, LocalDatabase localDatabase){
		dsSyncError = "";
		Element dsHeader = docEl.getElement(null, "DSHeader");
		fieldHeaderCount = dsHeader.getChildCount();
		this.totalRecords = Integer.parseInt(dsHeader.getAttributeValue("", "NumRecords"));		
		for(int i = 0; i < fieldHeaderCount; i++){ // store the index of the zip field
			Element currEl = (Element)dsHeader.getChild(i);
			if(currEl.getAttributeValue(0).equalsIgnoreCase("zip")){
				fieldHeaderZipIndex = i;
				break;
			}
		}
		localDatabase.deleteAllListings(fieldHeaderCount); // clear the db of any previous listing data
		String addRecords = (String)docEl.getChild(1); // this is the CData, index 1 (index 0 is the header string)
		localDatabase.writeListingAdds(addRecords, 0, fieldHeaderZipIndex, fieldHeaderCount);
	}
	
	/**
	 * An unfinished last record is held in existingString and put in front of the next buffer.
	 * Example: "a|b|c" writes "a|b|" and keeps "c". Input with no '|' is held entirely.
	 */
	public void parseBytes(byte[] rawData, int sizeOfBuffer){
		if( rawData.length == 0 ){ // do nothing
		} else {
			// sizeOfBuffer counts characters of the decoded text, so it equals the byte count only
			// for single-byte text.
			bufferString = new String(rawData).substring(0, sizeOfBuffer); //convert the byte array to a string for parsing
			if(existingString.length() != 0){//prepend any leftover string from past buffer
				bufferString = existingString.concat(bufferString);
				existingString = "";
			}
			int bufferLength = bufferString.length();
			char lastChar = bufferString.charAt(bufferLength-1);
			if(lastChar != '|'){
				int lastRec = bufferString.lastIndexOf('|');
				existingString = bufferString.substring(lastRec+1);
				bufferString = bufferString.substring(0, lastRec+1);
			}
			
			//if there are both deletes and adds
			if(!addRecords){ //checks to see if there are both deletes and adds. 
				String searchFor = "<Adds><![CDATA[";
				int addStartPos = bufferString.indexOf(searchFor);
				if(addStartPos > -1){ //there are adds, so add these records
					String deleteString = bufferString.substring(0, addStartPos);
					String addString = bufferString.substring(addStartPos+searchFor.length());
					if(receiverSource == 1){ //if this is the Roster data source
						localDB.writeRosterDeletes(deleteString, eventCode, progressFrequency, totalRecords);
						localDB.writeRosterAdds(addString, eventCode, progressFrequency, totalRecords);
					}
					else if(receiverSource == 2){
						localDB.writeListingDeletes(deleteString, eventCode, fieldHeaderZipIndex, fieldHeaderCount);
						localDB.writeListingAdds(addString, eventCode, fieldHeaderZipIndex, fieldHeaderCount);
					}
					// Every later buffer of this download is treated as adds.
					addRecords = true;
					return; //this buffer is done
				}
			}
			if(addRecords){
				if(receiverSource == 1) localDB.writeRosterAdds(bufferString, eventCode, progressFrequency, totalRecords);
				else if(receiverSource == 2){
					localDB.writeListingAdds(bufferString, eventCode, fieldHeaderZipIndex, fieldHeaderCount);
				}
			}else{
				if(receiverSource == 1)
					localDB.writeRosterDeletes(bufferString, eventCode, progressFrequency, totalRecords);
				else if(receiverSource == 2)
					localDB.writeListingDeletes(bufferString, eventCode, fieldHeaderZipIndex, fieldHeaderCount);
			}
		}
	}	
	
    private final static boolean isFullDownload(byte[] rawData) {//check to see if there are any deletes when doing a full download
        String response = new String(rawData);
        return !response.contains("<Deletes");
    }
    
    /**
     * totalRecords keeps its old value when the attribute is absent.
     */
    private final void getRecordCount(byte[] rawData){ //looks for number of records
		String response = new String(rawData);
        if ( response.contains("NumRecords=\"") ) {
        	int startNum = response.indexOf("NumRecords=\"") + "NumRecords=\"".length();
        	int endNum = response.indexOf("\"", startNum);
        	this.totalRecords = Integer.parseInt(response.substring(startNum, endNum));
        }
    }
	
    /**
     * indexOf returning -1 plus a tag length gives length-1, which the checks test for.
     * "<DSSyncError>" (13) not found gives 12, and "</DSHeader>" (11) not found gives 10.
     */
    private byte[] removeXML(byte[] rawData, int sizeOfBuffer){ //strips all XML data and returns a byte array beginning with the first record
        String response = new String(rawData);
        byte [] newData;
        int recordStart = response.indexOf("<DSSyncError>") + "<DSSyncError>".length();
        if(recordStart > "<DSSyncError>".length()-1){ //check to see if it's an Error String
        	int recordEnd = response.indexOf("</DSSyncError>");
        	// On a sync error, no record bytes are returned and the text is kept for
        	// getErrorString.
        	dsSyncError = response.substring(recordStart, recordEnd);
        	newData = new byte[0];
    	} else{ //it's not an error, so continue as planned
    		recordStart = response.indexOf("</DSHeader>") + "</DSHeader>".length();
    		if(recordStart == "</DSHeader>".length()-1){
    			newData = new byte[0];
    		}else{
		        // In a delta download without a Deletes CDATA marker, recordStart stays just after
		        // "</DSHeader>".
		        if(addRecords) recordStart = response.indexOf("<![CDATA[") + "<![CDATA[".length();
		        else{
		        	if (response.contains("<Deletes><![CDATA[")) recordStart = response.indexOf("<Deletes><![CDATA[") + "<Deletes><![CDATA[".length();
		        }
		        newData = new byte[sizeOfBuffer-recordStart];
		        for(int i = 0; i < newData.length; i++){
		        	newData[i] = rawData[i+recordStart];
		        }
		    }
        }
        return newData; //return starting at the record data
    }
    
    /**
     * The header is parsed as its own XML to count the fields and find the zip column. Parse
     * errors leave both values unchanged.
     */
    private void getListingFieldHeaderCount(byte[] rawData){//finds the number of fields in the listing download
    	String response = new String(rawData);
        int recordStart = response.indexOf("<DSHeader");
        int recordEnd = response.indexOf("</DSHeader>")+"</DSHeader>".length();
        if (recordStart == -1 || recordEnd == -1) { // no header or received in one pass
        } else {// added header, process as needed
	        String dsFields =  response.substring(recordStart,recordEnd);
	    	byte[] buffer = new byte[dsFields.length()];
	    	BitConverter.putAsciiString(buffer, 0, dsFields, dsFields.length());
	    	try{
		    	ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
				KXmlParser parser = new KXmlParser();
				parser.setInput(bis, null);
				Document xmlDocument = new Document();
				xmlDocument.parse(parser);
				Element dsHeader = xmlDocument.getElement(null, "DSHeader");
				fieldHeaderCount = dsHeader.getChildCount();
				for(int i = 0; i < fieldHeaderCount; i++){ // store the index of the zip field
					Element currEl = (Element)dsHeader.getChild(i);
					if(currEl.getAttributeValue(0).equalsIgnoreCase("zip")){
						fieldHeaderZipIndex = i;
						break;
					}
				}
	    	}catch (Exception iOException) {
	    	}
        }
    	
    }
    
    /**
     * Returns an empty string when no sync error was seen.
     */
    public String getErrorString(){
		if(dsSyncError.length() > 0){
			return dsSyncError;
		}else{
			return "";
		}
	}
 
}
