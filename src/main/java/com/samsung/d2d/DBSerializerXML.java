/*
 * Converts a list of paired devices and this device's name to and from an XML configuration
 * document, held either as a string or in a file. Saving walks each device and its trust folder
 * map and writes everything as attributes, with a fixed VERSION value of "0.1". Loading clears the
 * given list first. A pull parser then descends from the root through device and folder elements:
 * each helper starts on its element's start tag and returns on its end tag, and skip() passes over
 * unknown elements. Errors are printed and swallowed, so saving returns an empty string and
 * loading returns whatever was read before the failure.
 */
package com.samsung.d2d;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

class DBSerializerXML {
	private static final String VERSION					= "VERSION";
	private static final String TITLE					= "D2D";
	private static final String DEVICE_NAME				= "deviceName";
	private static final String DEVICE_NAME_VAL			= "val";
	private static final String PARING_DEVICE_INFO		= "paringDeviceInfo";
	private static final String PARING_DEVICE_INFO_KEY	= "key";
	private static final String PARING_DEVICE_INFO_NAME = "name";
	private static final String SHARING_DIR				= "sharedDirecotry";
	private static final String SHARING_DIR_KEY			= "key";
	private static final String SHARING_DIR_TYPE		= "type";
	private static final String SHARING_DIR_SRC			= "src";
	private static final String SHARING_DIR_SRC_SYNC_ID = "syncId";
	private static final String SHARING_DIR_SRC_PATH	= "path";
	private static final String SHARING_DIR_DST			= "dst";
	private static final String SHARING_DIR_DST_SYNC_ID = "syncId";
	private static final String SHARING_DIR_DST_PATH	= "path";

	/**
	 * Writes the string built by the three-argument overload to filename, replacing the file's
	 * contents. Any exception, such as a file that cannot be opened, is printed and not rethrown;
	 * the finally block closes the writer.
	 */
	public void saveConfigurationXML( ArrayList<DeviceInformation> devices, String version, String strDeviceNameVal,
									  String filename ) {
		PrintWriter printer = null;
		try {
			File output = new File( filename );
			String string = saveConfigurationXML( devices, version, strDeviceNameVal );
			// An empty result means serialization failed, so the file is neither created nor
			// truncated.
			if ( string.equals( "" ) || string == null ) return;
			printer = new PrintWriter( output );
			printer.print( string );
			printer.flush();
		} catch ( Exception ex ) {
			ex.printStackTrace();
		} finally {
			if ( printer != null ) {
				printer.close();
			}
		}
	}

	/**
	 * Layout: D2D holds deviceName, then one paringDeviceInfo per device. Each device holds one
	 * sharedDirecotry per trust folder, with a src and a dst child. On an exception, an empty
	 * string is returned.
	 */
	public String saveConfigurationXML( ArrayList<DeviceInformation> devices, String version, String strDeviceNameVal ) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput( writer );
			// Standard XmlPull feature that indents the output. If the serializer rejects it, the
			// exception is caught below and "" is returned.
			serializer.setFeature( "http://xmlpull.org/v1/doc/features.html#indent-output", true );

			// Declares UTF-8 encoding and standalone="yes".
			serializer.startDocument( "UTF-8", true );
			serializer.startTag( "", TITLE );
			serializer.attribute( "", VERSION, "0.1" );

			serializer.startTag( "", DEVICE_NAME );
			serializer.attribute( "", DEVICE_NAME_VAL, strDeviceNameVal );
			serializer.endTag( "", DEVICE_NAME );

			for ( int i = 0; i < devices.size(); ++i ) {
				DeviceInformation device = devices.get( i );

				serializer.startTag( "", PARING_DEVICE_INFO );
				// The device key attribute is the MAC address; readDeviceInformation reads it back
				// into macAddress.
				serializer.attribute( "", PARING_DEVICE_INFO_KEY, device.macAddress );
				serializer.attribute( "", PARING_DEVICE_INFO_NAME, device.displayName );

				// Folders are written in HashMap iteration order, which is unspecified.
				Iterator<String> keys = device.trustFolderInfoList.keySet().iterator();
				while ( keys.hasNext() ) {
					String key = keys.next();
					TrustFolderInformation value = device.trustFolderInfoList.get( key );

					serializer.startTag( "", SHARING_DIR );
					// The map key is written as the folder key, and loading re-keys each folder by
					// its parsed trustUUID. The map therefore round-trips unchanged only when
					// every key equals its folder's trustUUID.
					serializer.attribute( "", SHARING_DIR_KEY, key );
					serializer.attribute( "", SHARING_DIR_TYPE, Integer.toString( value.trustMode ) );
					serializer.startTag( "", SHARING_DIR_SRC );
					serializer.attribute( "", SHARING_DIR_SRC_SYNC_ID, Integer.toString( value.srcLastSyncId ) );
					serializer.attribute( "", SHARING_DIR_SRC_PATH, value.srcPath );
					serializer.endTag( "", SHARING_DIR_SRC );
					serializer.startTag( "", SHARING_DIR_DST );
					serializer.attribute( "", SHARING_DIR_DST_SYNC_ID, Integer.toString( value.dstLastSyncId ) );
					serializer.attribute( "", SHARING_DIR_DST_PATH, value.dstPath );
					serializer.endTag( "", SHARING_DIR_DST );
					serializer.endTag( "", SHARING_DIR );
				}
				serializer.endTag( "", PARING_DEVICE_INFO );
			}
			serializer.endTag( "", TITLE );
			serializer.endDocument();
			serializer.flush();
		} catch ( Exception e ) {
			e.printStackTrace();
			return "";
		}

		return writer.toString();
	}

	/**
	 * Reads the whole file into memory in 1024-char chunks with FileReader's default charset, then
	 * parses the text. Returns null only when reading the file throws; devices is then left
	 * untouched, since clearing happens inside loadConfigurationXML.
	 */
	public String loadConfigurationXMLFromFile( ArrayList<DeviceInformation> devices, String filename ) {
		String strDeviceName = null;
		try {
			StringBuffer strFile_Buffer = new StringBuffer();

			BufferedReader r = new BufferedReader( new FileReader( filename ) );
			char[] char_array_buffer = new char[1024];
			int numRead = 0;
			while ( ( numRead = r.read( char_array_buffer ) ) != -1 ) {
				String readData = String.valueOf( char_array_buffer, 0, numRead );
				strFile_Buffer.append( readData );
			}
			r.close();

			strDeviceName = loadConfigurationXML( devices, strFile_Buffer.toString() );
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		return strDeviceName;
	}

	/**
	 * Clears devices first, so the list holds only entries from this document. If parsing fails
	 * partway, the devices read so far stay in the list. Returns "" when no deviceName element was
	 * read.
	 */
	public String loadConfigurationXML( ArrayList<DeviceInformation> devices, String xmlString ) {
		String strDeviceName = "";

		devices.clear();

		XmlPullParser parser = Xml.newPullParser();
		StringReader rd = new StringReader( xmlString );

		try {
			parser.setInput( rd );
			// nextTag moves past the declaration and whitespace to the root start tag, and require
			// throws unless that tag is D2D with no namespace.
			parser.nextTag();

			parser.require( XmlPullParser.START_TAG, "", TITLE );
			// Child helpers consume their own end tags, so the first END_TAG seen at this level is
			// the root's close. Text and whitespace events are passed over by the continue.
			while ( parser.next() != XmlPullParser.END_TAG ) {
				if ( parser.getEventType() != XmlPullParser.START_TAG ) {
					continue;
				}
				String name = parser.getName();
				if ( name.equals( DEVICE_NAME ) ) {
					strDeviceName = readDeviceName( parser );
				} else if ( name.equals( PARING_DEVICE_INFO ) ) {
					DeviceInformation entry = readDeviceInformation( parser );
					devices.add( entry );
				} else {
					skip( parser );
				}
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}

		return strDeviceName;
	}

	/**
	 * Expects the parser on deviceName's start tag and returns its val attribute, or null if val
	 * is absent. The element must be empty: after one next() its end tag is required, so any text
	 * or child inside throws.
	 */
	private String readDeviceName( XmlPullParser parser ) throws IOException, XmlPullParserException {
		parser.require( XmlPullParser.START_TAG, "", DEVICE_NAME );
		String strName = parser.getAttributeValue( "", DEVICE_NAME_VAL );
		parser.next();
		parser.require( XmlPullParser.END_TAG, "", DEVICE_NAME );

		return strName;
	}

	/**
	 * Reads the key and name attributes, then stores each sharedDirecotry child in
	 * trustFolderInfoList under its trustUUID. A later folder with the same key replaces the
	 * earlier one. Returns with the parser on the device's end tag.
	 */
	private DeviceInformation readDeviceInformation( XmlPullParser parser ) throws IOException, XmlPullParserException {
		DeviceInformation deviceInfo = null;
		parser.require( XmlPullParser.START_TAG, "", PARING_DEVICE_INFO );
		deviceInfo = new DeviceInformation();
		deviceInfo.macAddress = parser.getAttributeValue( "", PARING_DEVICE_INFO_KEY );
		deviceInfo.displayName = parser.getAttributeValue( "", PARING_DEVICE_INFO_NAME );
		while ( parser.next() != XmlPullParser.END_TAG ) {
			if ( parser.getEventType() != XmlPullParser.START_TAG ) {
				continue;
			}

			String name = parser.getName();
			if ( name.equals( SHARING_DIR ) ) {
				TrustFolderInformation sharedFolderInfo = readSharedFolder( parser );
				deviceInfo.trustFolderInfoList.put( sharedFolderInfo.trustUUID, sharedFolderInfo );
			} else {
				skip( parser );
			}
		}

		return deviceInfo;
	}

	private TrustFolderInformation readSharedFolder( XmlPullParser parser ) throws IOException, XmlPullParserException {
		TrustFolderInformation sharedFolderInfo = null;
		parser.require( XmlPullParser.START_TAG, "", SHARING_DIR );

		sharedFolderInfo = new TrustFolderInformation();
		sharedFolderInfo.trustUUID = parser.getAttributeValue( "", SHARING_DIR_KEY );

		// A missing type attribute defaults to both-way (3). A non-numeric value throws
		// NumberFormatException, which loadConfigurationXML catches.
		String strTrustMode = parser.getAttributeValue( "", SHARING_DIR_TYPE );
		if ( strTrustMode == null ) sharedFolderInfo.trustMode = TrustFolderInformation.TRUST_TYPE_BOTH_WAY;
		else sharedFolderInfo.trustMode = Integer.parseInt( strTrustMode );

		while ( parser.next() != XmlPullParser.END_TAG ) {
			if ( parser.getEventType() != XmlPullParser.START_TAG ) {
				continue;
			}
			String name = parser.getName();

			if ( name.equals( SHARING_DIR_SRC ) ) {
				parser.require( XmlPullParser.START_TAG, "", SHARING_DIR_SRC );
				// syncId must be present and numeric; a missing attribute gives parseInt a null,
				// which throws.
				sharedFolderInfo.srcLastSyncId =
						Integer.parseInt( parser.getAttributeValue( "", SHARING_DIR_SRC_SYNC_ID ) );
				sharedFolderInfo.srcPath = parser.getAttributeValue( "", SHARING_DIR_SRC_PATH );
				// src must be empty, because a single next() must land on its end tag.
				parser.next();
				parser.require( XmlPullParser.END_TAG, "", SHARING_DIR_SRC );
			} else if ( name.equals( SHARING_DIR_DST ) ) {
				// Same rules as src: the syncId must be numeric and the element must be empty.
				sharedFolderInfo.dstLastSyncId =
						Integer.parseInt( parser.getAttributeValue( "", SHARING_DIR_DST_SYNC_ID ) );
				sharedFolderInfo.dstPath = parser.getAttributeValue( "", SHARING_DIR_DST_PATH );
				parser.next();
				parser.require( XmlPullParser.END_TAG, "", SHARING_DIR_DST );
			} else {
				skip( parser );
			}
		}

		// After the loop, the parser sits on the first END_TAG at this level, which must be
		// sharedDirecotry's.
		parser.require( XmlPullParser.END_TAG, "", SHARING_DIR );

		return sharedFolderInfo;
	}

	/**
	 * Consumes the current element and everything inside it, stopping on its end tag. depth starts
	 * at 1, rises on each nested start and falls on each end: for <a><b/></a> it reads b start
	 * (2), b end (1), a end (0). Throws if the parser is not on a start tag.
	 */
	private void skip( XmlPullParser parser ) throws XmlPullParserException, IOException {
		if ( parser.getEventType() != XmlPullParser.START_TAG ) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while ( depth != 0 ) {
			switch ( parser.next() ) {
				case XmlPullParser.END_TAG:
					--depth;
					break;
				case XmlPullParser.START_TAG:
					++depth;
					break;
			}
		}
	}
}
