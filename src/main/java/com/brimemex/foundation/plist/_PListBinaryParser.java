package com.brimemex.foundation.plist;

import com.brimemex.foundation.NSData;

import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

/**
 * All overloads return the same kind of tree, whatever holds the bytes.
 */
public interface _PListBinaryParser {

	/**
	 * Parses the bytes in a byte[] to create a propertyList.
	 * 
	 * @param data
	 *            The byte[].
	 * @return The descendent property list of NSDictionary, NSArray, NSData,
	 *         NSTimestamp, Integer, etc. objects.
	 */
	Object propertyListWithData(byte[] data);

	/**
	 * Parses the bytes in an NSData to create a propertyList.
	 * 
	 * @param data
	 *            The NSData.
	 * @return The descendent property list of NSDictionary, NSArray, NSData,
	 *         NSTimestamp, Integer, etc. objects.
	 */
	Object propertyListWithData(NSData data);

	/**
	 * Parses the bytes in a {@link ByteBuffer} to create a propertyList.
	 * 
	 * @param byteBuffer the {@link ByteBuffer}
	 * @return The descendent property list of NSDictionary, NSArray, NSData,
	 *         NSTimestamp, Integer, etc. objects.
	 */
	Object propertyListWithData(ByteBuffer byteBuffer);

	/**
	 * Parses the bytes in a {@link SeekableByteChannel} to create a propertyList.
	 * 
	 * @param channel the {@link SeekableByteChannel}
	 * @return The descendent property list of NSDictionary, NSArray, NSData,
	 *         NSTimestamp, Integer, etc. objects.
	 */
	Object propertyListWithChannel(SeekableByteChannel channel);

}
