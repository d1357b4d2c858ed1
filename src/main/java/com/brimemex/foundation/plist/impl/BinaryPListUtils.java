/*
 * Encodes and decodes binary property lists: an 8-byte header, a run of objects each led by a
 * one-byte marker, and a 32-byte trailer giving reference widths, object count and root index.
 * Reading checks the header, seeks to the trailer, then returns to just past the header and
 * decodes objects one after another into a ReferenceTable until the trailer's count is reached,
 * never consulting the offset table. Arrays, sets and dictionaries are kept as index arrays into
 * that shared table and resolve entries only when accessed, so references to objects decoded later
 * still work. For writing, ReferenceObjectVisitor flattens a graph of maps, lists, sets and plain
 * values into one object list whose containers become such index collections, and the write
 * methods emit header, markers, payloads and trailer. Type maps marker bytes to object kinds and
 * builds markers, while RefSize reads and writes the fixed-width unsigned integers used for
 * references, counts and offsets.
 */
package com.brimemex.foundation.plist.impl;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.util.AbstractList;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All methods are static; the nested Reference types carry the state, so the same helpers serve
 * both the ByteBuffer and the channel reading paths.
 */
final class BinaryPListUtils {

    /**
     * Size exponent for an 8-byte double: markers hold log2 of the byte count in the low nibble,
     * so 1 << 3 gives 8.
     */
    private static final int  DOUBLE_SIZE_EXP = 3;

    /**
     * Size exponent for a 4-byte float, 1 << 2; writeReal puts it into the REAL marker, giving
     * 0x22.
     */
    private static final int  FLOAT_SIZE_EXP  = 2;

    /**
     * Size exponent for 8 bytes; writeInt raises negative integers to it because readInt treats
     * only payloads of 8 bytes or more as signed.
     */
    private static final int  LONG_SIZE_EXP   = 3;

    /**
     * Turns a sign-extended short into its unsigned value, as readUnsignedShort needs.
     */
    static final int SHORT_MASK = 0xffff;

    /**
     * Turns a sign-extended byte into 0 to 255; markers arrive as signed bytes from readByte, so
     * each lookup by marker masks with it first.
     */
    static final int BYTE_MASK  = 0xff;

    /**
     * writeString falls back to this big-endian encoding for any text that is not pure ASCII;
     * readUTF16String takes two bytes per char in the same order through readChar.
     */
    private static final Charset  UTF16BE = Charset.forName("UTF-16BE");
    private static final Charset  ASCII   = Charset.forName("US-ASCII");

    private static final Logger   log = LoggerFactory.getLogger(BinaryPListUtils.class);

    /**
     * The number of seconds between the Unix epoch 1970-01-01T00:00Z
     * and the Apple NS epoch of 2001-01-01T00:00Z. This value can be used to
     * convert POSIX times to NS dates by subtracting this value, and back
     * by adding it.
     */
    public static final long      EPOCH_OFFSET       = 978307200l;

    /**
     * Byte length of a UUID payload, two longs; writeUUID also passes it to marker, which ignores
     * it because the UUID marker has no count nibble.
     */
    public static final int       UUID_LENGTH        = 16;

    public static final String    NOT_A_BPLIST       = "Not a binary property list";

    /**
     * The two-byte lead pattern 110xxxxx, matched in readUTF8String after masking a byte with
     * 0xE0.
     */
    public static final int       UTF8_MASK          = 0xC0;

    /**
     * High nibble of a marker byte, which selects the object kind.
     */
    public static final int       TYPE_MASK          = 0xF0;

    /**
     * Low nibble of a marker byte: a count, a size exponent or, at 15 on variable-length kinds, a
     * flag that the real count follows as an integer object.
     */
    public static final int       COUNT_MASK         = 0x0F;

    public static final int       INT128_SIZE        = 0x80;

    /**
     * Objects start right after the header, which is where both read methods seek back to once the
     * trailer is known.
     */
    public static final int       HEADER_SIZE        = 8;

    public static void checkHeader(long header) {
        Header.checkHeader(header);
    }

    /**
     * Formats the low eight bits as a zero-padded binary string for messages; marker 0xdf read as
     * the signed byte -33 masks back to 223 and prints 11011111.
     */
    public static Object markerString(int marker) {
        String bits = Integer.toString(marker & BYTE_MASK, 2);
        return "00000000".substring(0, 8 - bits.length()) + bits;
    }

    public static Object read(byte[] bytes) {
        return read(ByteBuffer.wrap(bytes));
    }

    /**
     * Decodes a whole list held in the buffer's remaining bytes. The slice makes position 0 the
     * header and capacity the end of the list, so the trailer sits at capacity minus 32 wherever
     * the source buffer was positioned, and the source's own position is left unchanged.
     */
    public static Object read(ByteBuffer source) {
        ByteBuffer buffer = source.slice();
        // More than the 8 header bytes must be present before anything is read; shorter input
        // fails with NOT_A_BPLIST.
        Preconditions.checkCondition(buffer.remaining() > HEADER_SIZE, NOT_A_BPLIST);
        checkHeader(buffer.getLong());
        // The channel shares the slice, so moving buffer moves the reading point of data; closing
        // it afterwards only drops its reference, and decoded values were already copied out.
        try (SeekableDataChannel data = new SeekableDataChannel(buffer)) {
            // The trailer is read first because its object count and reference width are needed
            // before any object can be decoded.
            buffer.position(buffer.capacity() - Trailer.SIZE);
            Trailer trailer = readTrailer(data);
            // Every object takes at least its marker byte, so a count above the input length
            // cannot fit and is refused before it sizes the table.
            Preconditions.checkCondition(trailer.objectCount <= buffer.capacity(), "Invalid number of objects %d", trailer.objectCount);
            // Trailer validation keeps objectCount below Integer.MAX_VALUE, so the int cast used
            // for the presized ArrayList is exact.
            List<Object> objectTable = new ReferenceTable(new ArrayList<>((int) trailer.objectCount));
            // Objects are decoded strictly in order from here, so their positions never come from
            // the offset table.
            buffer.position(HEADER_SIZE);
            // Fill markers add no entry, so the loop can run more often than objectCount; it stops
            // once that many objects are stored.
            while (objectTable.size() < trailer.objectCount) {
                readNextObject(data, objectTable, trailer.objectRefSize);
            }
            // ReferenceTable.get resolves any placeholder stored in the root slot before returning
            // it.
            return objectTable.get((int) trailer.topObject);
        }
        catch (IOException e) {
            // Running out of bytes surfaces as EOFException from the channel; it is rethrown
            // unchecked because this overload declares no IOException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same steps as the ByteBuffer overload over a channel; DataInputStream adds no buffering, so
     * each channel.position call redirects the very next read. Closing the stream at the end also
     * closes the caller's channel.
     */
    public static Object read(SeekableByteChannel channel) throws IOException {
        Preconditions.checkCondition(channel.size() > HEADER_SIZE, NOT_A_BPLIST);
        try (DataInputStream data = new DataInputStream(Channels.newInputStream(channel))) {
            checkHeader(data.readLong());
            channel.position(channel.size() - Trailer.SIZE);
            Trailer trailer = readTrailer(data);
            // The channel size bounds the count the same way the buffer capacity does in the other
            // overload.
            Preconditions.checkCondition(trailer.objectCount <= channel.size(), "Invalid number of objects %d", trailer.objectCount);
            channel.position(HEADER_SIZE);
            List<Object> objectTable = new ReferenceTable(new ArrayList<>((int) trailer.objectCount));
            while (objectTable.size() < trailer.objectCount) {
                readNextObject(data, objectTable, trailer.objectRefSize);
            }
            return objectTable.get((int) trailer.topObject);
        }
    }

    /**
     * Keeps readNextObject from allocating arrays sized by a count the remaining input cannot
     * hold. A negative length, as an extended count above Integer.MAX_VALUE becomes after the int
     * cast, fails at once; otherwise the bound is the channel's size minus position or the
     * stream's available(). Other DataInput kinds pass unchecked.
     */
    private static void checkAvailable(DataInput input, long length) throws IOException {
        if (length < 0)
            throw new IllegalStateException("Invalid length: " + length);
        // SeekableDataChannel takes this branch, where size() is the buffer capacity.
        if (input instanceof SeekableByteChannel) {
            SeekableByteChannel channel = (SeekableByteChannel) input;
            if (length > channel.size() - channel.position())
                throw new EOFException("Length " + length + " exceeds remaining input");
        } else if (input instanceof InputStream && length > ((InputStream) input).available()) {
            // a stream over a channel, which answers what remains of the channel
            throw new EOFException("Length " + length + " exceeds remaining input");
        }
    }

    /**
     * Reads count references of refSize bytes into slots 0 to count-1; none is checked against the
     * table here, because the entries they name may not be decoded yet and are only looked up on
     * access.
     */
    public static ReferenceArray readArray(DataInput input, ReferenceArray array, int count, RefSize refSize) throws IOException {
        log.trace("readArray: reading array of size {}", count);
        for (int i = 0; i < count; i++) {
            array.setValueRef(i, refSize.read(input));
        }
        return array;
    }

    /**
     * count is both the byte and the char count; readFully throws EOFException if the input ends
     * early.
     */
    public static String readAsciiString(DataInput input, int count) throws IOException {
        log.trace("readAsciiString: reading string of length {}", count);
        byte[] buf = new byte[count];
        input.readFully(buf);
        return new String(buf, "ASCII");
    }

    /**
     * Reads an extended count: an INT marker whose low nibble is the size exponent, then that many
     * bytes, unsigned for 1, 2 and 4 bytes. Marker 0x11 followed by 0x01 0x2C is a 2-byte count of
     * 300; any other marker kind is rejected.
     */
    public static int readCount(DataInput input) throws IOException {
        log.trace("readCount: reading length byte");
        int marker = input.readByte();
        Type type = Type.forValue(marker);
        if (type == Type.INT) {
            int count = 1 << (marker & COUNT_MASK);
            // The cast keeps the low 32 bits, so a 4-byte count of 0x80000000 turns negative,
            // which checkAvailable then refuses.
            return (int) RefSize.ofSize(count).read(input);
        } else {
            log.trace("readCount: read type of {}", type);
            throw new IllegalStateException("Invalid type marker reading count: " + markerString(marker) + " found " + type);
        }
    }

    /**
     * Copies exactly count bytes into a new array, so the returned buffer stays valid after the
     * input is closed; its position is 0 and its limit count.
     */
    public static ByteBuffer readData(DataInput input, int count) throws IOException {
        log.trace("readData: reading data of length {}", count);
        byte[] bytes = new byte[count];
        input.readFully(bytes);
        return ByteBuffer.wrap(bytes);
    }

    /**
     * The stored double counts seconds from the NS epoch; adding EPOCH_OFFSET gives Unix seconds,
     * and the product with 1000 is rounded to milliseconds, so 0.5 becomes 978307200500 ms. Eight
     * bytes are always read whatever the marker's low nibble holds.
     */
    public static Date readDate(DataInput input) throws IOException {
        log.trace("readDate: reading date");
        double interval = input.readDouble();
        long adjusted = Math.round((EPOCH_OFFSET + interval) * 1000);
        return new Date(adjusted);
    }

    /**
     * Keys and values are two consecutive runs of count references, all keys first; key i pairs
     * with value i, matching writeDictionary.
     */
    public static ReferenceDictionary readDictionary(DataInput input, ReferenceDictionary dict, int count, RefSize refSize) throws IOException {
        log.trace("readDictionary: reading dictionary of length {}", count);
        for (int i = 0; i < count; i++) {
            long ref = refSize.read(input);
            dict.setKeyRef(i, ref);
        }
        // Values are read second because setValueRef requires a key reference above zero already
        // in the same slot.
        for (int i = 0; i < count; i++) {
            long ref = refSize.read(input);
            dict.setValueRef(i, ref);
        }
        return dict;
    }

    /**
     * size is the marker's exponent, so the payload is 1 << size bytes. Payloads under 8 bytes are
     * read unsigned and longer ones as signed two's complement: one byte FF yields 255, eight
     * bytes FF yield -1. Results that fit a long come back as Long, others as BigInteger.
     */
    public static Number readInt(DataInput input, int size) throws IOException {
        int count = 1 << size;
        log.trace("readInt: reading int with byte size {}", count);
        byte[] array = new byte[count];
        input.readFully(array);
        BigInteger number = (count < 8 ? new BigInteger(1, array) : new BigInteger(array));
        // A 16-byte signed payload has at most 127 significant bits, so only payloads of 32 bytes
        // or more trigger this warning.
        if (number.bitLength() > 127)
            log.warn("read a 128 bit integer value that is incompatible with CoreFoundation");
        // A bitLength below 64 makes longValue exact, down to Long.MIN_VALUE.
        return number.bitLength() < 64 ? number.longValue() : number;
    }

    /**
     * Decodes the object at the current input position and appends it to objectTable, except fill
     * markers, which append nothing; the returned Type tells the caller what was read.
     * Variable-length payloads are checked against the remaining input before any allocation, and
     * containers receive objectTable itself so their references resolve through it later.
     */
    public static Type readNextObject(DataInput data, List<Object> objectTable, RefSize objectRefSize) throws IOException {

        // readNextObject: read the type and the size of the object
        int marker = data.readByte();
        if (log.isTraceEnabled())
            log.trace("readNextObject: reading object for marker: {}", markerString(marker));

        Type type = Type.forValue(marker);
        // For INT and REAL this is the size exponent from the low nibble; for data, strings and
        // containers it is the element count, read as an extra integer object when the nibble is
        // 15.
        int count = type.count(data, marker);

        switch (type) {
        // A fill marker is one byte with no payload, and since it adds no entry it does not shift
        // the indexes of later objects.
        case FILL:
            // ignore
        break;
        case NULL:
            objectTable.add(null);
        break;
        case TRUE:
            objectTable.add(Boolean.TRUE);
        break;
        case FALSE:
            objectTable.add(Boolean.FALSE);
        break;
        case INT:
            // count is the size exponent here, not a byte length; readInt turns it into 1 << count
            // bytes.
            objectTable.add(readInt(data, count));
        break;
        case REAL:
            objectTable.add(readReal(data, count));
        break;
        case DATE:
            objectTable.add(readDate(data));
        break;
        case DATA:
            // Data, ASCII and UTF-8 payloads need at least count bytes; UTF-16 needs two per char.
            checkAvailable(data, count);
            objectTable.add(readData(data, count));
        break;
        case ASCII:
            checkAvailable(data, count);
            objectTable.add(readAsciiString(data, count));
        break;
        case UTF16:
            checkAvailable(data, 2L * count);
            objectTable.add(readUTF16String(data, count));
        break;
        case UTF8:
            // A UTF-8 char takes one to three bytes, so count is only a lower bound; a shorter
            // tail still fails inside readUTF8String.
            checkAvailable(data, count);
            objectTable.add(readUTF8String(data, count));
        break;
        case ARRAY: {
            // Ten references of 2 bytes need 20 bytes; the multiplication is done in long so large
            // counts cannot overflow int.
            checkAvailable(data, (long) count * objectRefSize.size());
            // Presized to count, so setValueRef never grows the index array while reading.
            ReferenceArray array = new ReferenceArray(objectTable, count);
            objectTable.add(readArray(data, array, count, objectRefSize));
        }
        break;
        case SET: {
            checkAvailable(data, (long) count * objectRefSize.size());
            ReferenceSet set = new ReferenceSet(objectTable, count);
            objectTable.add(readSet(data, set, count, objectRefSize));
        }
        break;
        case DICT: {
            // A dictionary holds count key references followed by count value references, hence
            // twice the bytes.
            checkAvailable(data, 2L * count * objectRefSize.size());
            ReferenceDictionary dict = new ReferenceDictionary(objectTable, count);
            objectTable.add(readDictionary(data, dict, count, objectRefSize));
        }
        break;
        case UUID:
            objectTable.add(readUUID(data));
        break;
        // URL, UID and ordered-set markers have a Type but no case above, so they end here too.
        default:
            throw new IllegalStateException("Read invalid marker: " + markerString(marker));
        }
        return type;
    }

    /**
     * Only exponents 3 and 2 are accepted: 8 bytes decode as Double, 4 bytes as Float. The switch
     * compares bits, so exponent 3 gives 8 * 8 = 64.
     */
    public static Number readReal(DataInput input, int size) throws IOException {
        int count = 1 << size;
        log.trace("readReal: reading real with byte size {}", count);
        Number result;
        switch (count * 8) {
        case 64:
            result = new Double(input.readDouble());
        break;
        case 32:
            result = new Float(input.readFloat());
        break;
        default:
            throw new IllegalStateException("Unsupported real size: " + count);
        }
        return result;
    }

    /**
     * Like readArray; repeated references are kept, since ReferenceSet does not test membership
     * when slots are set.
     */
    public static ReferenceSet readSet(DataInput input, ReferenceSet set, int count, RefSize refSize) throws IOException {
        log.trace("readSet: reading set of length {}", count);
        for (int i = 0; i < count; i++) {
            set.setValueRef(i, refSize.read(input));
        }
        return set;
    }

    /**
     * The Trailer constructor both reads and validates, so a bad trailer throws before any object
     * is read.
     */
    public static Trailer readTrailer(DataInput input) throws IOException {
        log.trace("readTrailer: reading trailer");
        return new Trailer(input);
    }

    /**
     * count is the number of UTF-16 units; each readChar consumes two bytes, high byte first, and
     * surrogate pairs pass through as two units.
     */
    public static String readUTF16String(DataInput input, int count) throws IOException {
        log.trace("readUTF16String: reading string of length {}", count);
        char[] chars = new char[count];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = input.readChar();
        }
        return new String(chars);
    }

    /**
     * count is the number of chars to produce, not bytes: each char consumes one to three bytes
     * depending on its lead byte. The two-byte sequence C3 A9 yields U+00E9.
     */
    public static String readUTF8String(DataInput input, int count) throws IOException {
        log.trace("readUTF8String: reading string of length {}", count);
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            byte b = input.readByte();
            // b is a signed byte, but testing bit 7 works on its sign-extended int value as well.
            if ((b & 0x80) == 0) {
                chars[i] = (char) b;
            } else if ((b & 0xE0) == UTF8_MASK) {
                // a lead byte 110xxxxx and one byte 10xxxxxx
                chars[i] = (char) (((b & 0x1F) << 6) | (input.readByte() & 0x3F));
            } else {
                // a lead byte 1110xxxx and two bytes 10xxxxxx
                chars[i] = (char) (((b & 0x0F) << 12) | ((input.readByte() & 0x3F) << 6) | (input.readByte() & 0x3F));
            }
        }
        return new String(chars);
    }

    /**
     * Most significant long first, matching writeUUID; 16 bytes are read whatever the marker's low
     * nibble holds.
     */
    public static UUID readUUID(DataInput input) throws IOException {
        log.trace("readUUID: reading " + UUID_LENGTH + " byte UUID");
        long mostSigBits = input.readLong();
        long leastSigBits = input.readLong();
        return new UUID(mostSigBits, leastSigBits);
    }

    /**
     * Hex-dumps the remaining bytes without moving the buffer's position; a positive limit caps
     * the bytes shown and adds an ellipsis when bytes were cut. 100 bytes with limit 64 give 128
     * hex digits and ...; a limit of 0 or below shows all.
     */
    public static String toHexString(ByteBuffer value, int limit) {
        ByteBuffer buffer = value.slice();
        if (limit > 0 && buffer.remaining() > limit)
            buffer.limit(limit);
        StringBuilder sb = new StringBuilder(buffer.remaining() * 2);
        while (buffer.hasRemaining())
            sb.append(String.format("%02x", buffer.get()));
        // The slice's capacity is the original remaining count, so the limit differs from it only
        // when lowered above.
        if (buffer.limit() != buffer.capacity())
            sb.append("...");
        return sb.toString();
    }

    public static int writeArray(DataOutput output, BinaryPListUtils.ReferenceArray array, RefSize refSize) throws IOException {
        log.trace("writeArray: writing array of length {}", array.size());
        return writeCollection(output, Type.ARRAY, array, refSize);
    }

    /**
     * TRUE and FALSE are complete one-byte markers; value() returns their full masks.
     */
    public static int writeBoolean(DataOutput output, boolean bool) throws IOException {
        log.trace("writeBoolean: writing boolean {}", bool);
        int value = bool ? Type.TRUE.value() : Type.FALSE.value();
        output.write(value);
        return 1;
    }

    /**
     * Writes the marker carrying the count, then each reference at refSize width, and returns the
     * byte total: three 1-byte references give 1 + 3 = 4, and a count of 15 or more adds an
     * integer object after the marker.
     */
    public static int writeCollection(DataOutput output, Type type, ReferenceCollection<?> collection, RefSize refSize) throws IOException {
        int count = collection.size();
        int written = writeMarker(output, type, count);
        for (int i = 0; i < count; i++) {
            written += refSize.write(output, collection.getValueRef(i));
        }
        return written;
    }

    /**
     * Writes the marker and the remaining bytes without moving the source's position; the result
     * is payload plus marker bytes, so 10 bytes give 11. Heap buffers are written from their
     * backing array, direct and read-only ones are copied first.
     */
    public static int writeData(DataOutput output, ByteBuffer source) throws IOException {
        ByteBuffer buffer = source.slice();
        log.trace("writeData: writing data of length {}", buffer.remaining());
        int length = buffer.remaining();
        length += writeMarker(output, Type.DATA, length);
        if (buffer.hasArray()) {
            // The slice's arrayOffset already includes the source's position, so no further offset
            // is needed.
            output.write(buffer.array(), buffer.arrayOffset(), buffer.remaining());
        } else {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            output.write(bytes);
        }
        return length;
    }

    /**
     * Converts milliseconds to seconds since the NS epoch, so new Date(978307200000L) is written
     * as 0.0. The DATE marker 0x33 carries no count, giving 1 + 8 = 9 bytes.
     */
    public static int writeDate(DataOutput output, Date value) throws IOException {
        log.trace("writeDate: writing date {}", value.getTime());
        double convertedDate = value.getTime() / 1000.0 - EPOCH_OFFSET;
        output.write(Type.DATE.marker(DOUBLE_SIZE_EXP));
        // Raw bits keep a NaN payload as it is, where writeDouble would store the canonical NaN;
        // other values give the same bytes either way.
        output.writeLong(Double.doubleToRawLongBits(convertedDate));
        return 9;
    }

    /**
     * Same layout as readDictionary: all key references, then all value references, key i paired
     * with value i.
     */
    public static int writeDictionary(DataOutput output, ReferenceDictionary dict, RefSize refSize) throws IOException {
        int count = dict.size();
        log.trace("writeDictionary: writing dictionary of size {}", count);
        int written = writeMarker(output, Type.DICT, count);
        for (int i = 0; i < count; i++) {
            written += refSize.write(output, dict.getKeyRef(i));
        }
        for (int i = 0; i < count; i++) {
            written += refSize.write(output, dict.getValueRef(i));
        }
        return written;
    }

    public static int writeHeader(DataOutput output) throws IOException {
        log.trace("writeHeader: writing header");
        return Header.write(output);
    }

    /**
     * Writes an INT object with the smallest power-of-two payload that readInt decodes back to the
     * same value. Positive values under 8 bytes are stored unsigned, negative ones take at least 8
     * bytes so they are read back signed, and wider values grow to 16 bytes or more. Returns
     * payload plus one marker byte.
     */
    public static int writeInt(DataOutput output, Number num) throws IOException {
        log.trace("writeInt: writing integer: {}", num);
        // Other Number types go through longValue, so any fraction is dropped; a BigInteger keeps
        // its full width.
        BigInteger bigint = (num instanceof BigInteger ? (BigInteger) num : BigInteger.valueOf(num.longValue()));
        byte[] bytes = bigint.toByteArray();
        if (bigint.bitLength() >= 64)
            log.warn("writing large integer value that is incompatible with CoreFoundation");
        // drop the leading sign byte of positive values shorter than 8 bytes, which are read back unsigned
        if (bigint.signum() == 1 && bytes[0] == 0 && bytes.length <= 8)
            bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        // exp is the ceiling of log2 of the byte length: 1 byte gives 0, 2 gives 1, 3 or 4 give 2,
        // 5 to 8 give 3. For 255 toByteArray yields 00 FF, the zero is dropped and one byte is
        // stored; 2^63 keeps all 9 bytes and gets exp 4, 16 bytes.
        int exp = 32 - Integer.numberOfLeadingZeros(bytes.length - 1);
        // negative values are always written with 8 bytes
        if (exp < LONG_SIZE_EXP && bigint.signum() == -1)
            exp = LONG_SIZE_EXP;
        // The INT marker is 0x10 plus the exponent, 0x13 for eight bytes.
        output.write(Type.INT.marker(exp));
        int byteCount = (1 << exp);
        int length = byteCount + 1;
        // Padding extends the sign: -1 is the single byte FF forced to exp 3, so seven FF bytes
        // precede it and readInt decodes eight FF bytes as -1.
        byte padding = (byte) (bigint.signum() < 0 ? BYTE_MASK : 0);
        while (byteCount-- > bytes.length)
            output.write(padding);
        output.write(bytes);
        return length;
    }

    /**
     * A count below 15 fits in the marker's low nibble; otherwise the nibble is 15 and the count
     * follows as an INT object, so 20 costs the marker plus 0x10 0x14, three bytes. This test must
     * agree with the cap in Type.marker so readers see 15 as the flag.
     */
    public static int writeMarker(DataOutput output, Type type, long count) throws IOException {
        log.trace("writeMarker: writing marker for: Type = {}; count = {}", type, count);
        output.write(type.marker((int) count));
        return count < COUNT_MASK ? 1 : 1 + writeInt(output, count);
    }

    public static int writeNull(DataOutput output) throws IOException {
        log.trace("writeNull: writing null");
        output.write(Type.NULL.value());
        return 1;
    }

    /**
     * Float, Double and BigDecimal become reals, BigDecimal through doubleValue and so at double
     * precision; every other Number is written as an integer.
     */
    public static int writeNumber(DataOutput output, Number number) throws IOException {
        return ((number instanceof Float || number instanceof Double || number instanceof BigDecimal) ? writeReal(output, number)
                : writeInt(output, number));
    }

    /**
     * Writes one object table entry and returns its byte count. Containers must already be
     * ReferenceArray, ReferenceSet or ReferenceDictionary, whose references are written at refSize
     * width; plain lists, maps and sets reach the exception.
     */
    public static int writeObject(DataOutput output, Object obj, RefSize refSize) throws IOException {
        int result;
        if (obj == null) {
            result = writeNull(output);
        } else if (obj instanceof BinaryPListUtils.ReferenceArray) {
            result = writeArray(output, (BinaryPListUtils.ReferenceArray) obj, refSize);
        } else if (obj instanceof Boolean) {
            result = writeBoolean(output, (Boolean) obj);
        } else if (obj instanceof ByteBuffer) {
            // ByteBuffer and byte[] both become data objects, and any CharSequence is written
            // through its toString.
            result = writeData(output, (ByteBuffer) obj);
        } else if (obj instanceof byte[]) {
            result = writeData(output, ByteBuffer.wrap((byte[]) obj));
        } else if (obj instanceof Date) {
            result = writeDate(output, (Date) obj);
        } else if (obj instanceof BinaryPListUtils.ReferenceDictionary) {
            result = writeDictionary(output, (BinaryPListUtils.ReferenceDictionary) obj, refSize);
        } else if (obj instanceof Number) {
            result = writeNumber(output, (Number) obj);
        } else if (obj instanceof BinaryPListUtils.ReferenceSet) {
            result = writeSet(output, (BinaryPListUtils.ReferenceSet) obj, refSize);
        } else if (obj instanceof CharSequence) {
            result = writeString(output, obj.toString());
        } else if (obj instanceof UUID) {
            result = writeUUID(output, (UUID) obj);
        } else {
            throw new IllegalArgumentException("Unsupported object type " + obj.getClass());
        }
        return result;
    }

    /**
     * A Float takes 4 bytes under marker 0x22; any other Number is converted to an 8-byte double
     * under 0x23. The return includes the marker byte.
     */
    public static int writeReal(DataOutput output, Number value) throws IOException {
        log.trace("writeReal: writing floating point: {}", value);
        if (value instanceof Float) {
            output.write(Type.REAL.marker(FLOAT_SIZE_EXP));
            output.writeFloat((Float) value);
            return 5;
        } else {
            output.write(Type.REAL.marker(DOUBLE_SIZE_EXP));
            output.writeDouble(value.doubleValue());
            return 9;
        }
    }

    /**
     * Returns the width itself; write reports the same value for every width it accepts.
     */
    public static int writeRef(DataOutput output, BinaryPListUtils.RefSize type, Long ref) throws IOException {
        log.trace("writeRef: writing object reference: Type = {}; ref = {}", type, ref);
        type.write(output, ref);
        return type.size();
    }

    public static int writeSet(DataOutput output, ReferenceSet set, RefSize refSize) throws IOException {
        log.trace("writeSet: writing set of size {}", set.size());
        return writeCollection(output, Type.SET, set, refSize);
    }

    /**
     * Pure ASCII is written one byte per char, anything else as UTF-16BE, two bytes per unit. The
     * marker count is value.length() either way, which is the byte count for ASCII and the unit
     * count for UTF-16, as the readers expect; é becomes 0x61 followed by 00 E9.
     */
    public static int writeString(DataOutput output, String value) throws IOException {
        log.trace("writeString: writing string of length {}", value.length());
        Type type;
        byte[] theBytes;
        if (ASCII.newEncoder().canEncode(value)) {
            type = Type.ASCII;
            theBytes = value.getBytes(ASCII);
        } else {
            type = Type.UTF16;
            theBytes = value.getBytes(UTF16BE);
        }
        int markerLength = writeMarker(output, type, value.length());
        output.write(theBytes);
        return markerLength + theBytes.length;
    }

    public static int writeTrailer(DataOutput output, Trailer trailer) throws IOException {
        log.trace("writeTrailer: writing trailer {}", trailer);
        trailer.write(output);
        return Trailer.SIZE;
    }

    /**
     * marker ignores the length for UUID, so the marker byte is 0x0e and the total is 17 bytes.
     */
    public static int writeUUID(DataOutput output, UUID value) throws IOException {
        log.trace("writeUUID: writing uuid {}", value);
        long mostSigBits = value.getMostSignificantBits();
        long leastSigBits = value.getLeastSignificantBits();
        output.write(Type.UUID.marker(UUID_LENGTH));
        output.writeLong(mostSigBits);
        output.writeLong(leastSigBits);
        return UUID_LENGTH + 1;
    }

    /**
     * Holds the "magic value" for a binary property list and does the
     * validation as well as the serialisation of the header.
     *
     */
    public static class Header {

        /**
         * The expected header as one big-endian long; isValid compares only its upper seven bytes.
         */
        protected static final long BPLIST00 = 0x6270_6c69_7374_3030L;

        // CHECKSTYLE:OFF
        static void checkHeader(long header) {
            // The trace text is built only when tracing is on; it shows the header bytes as
            // characters.
            if (log.isTraceEnabled())
                log.trace("readHeader: got magic value of: {}", new String(BigInteger.valueOf(header).toByteArray()));
            Preconditions.checkCondition(isValid(header), NOT_A_BPLIST);
        }

        static boolean isValid(long header) {
            // The arithmetic shift drops the final header byte on both sides, so headers that
            // differ only there are all accepted.
            return (header >> 8) == (BPLIST00 >> 8);
        }

        /**
         * Writes all eight bytes, the final one included, and returns HEADER_SIZE.
         */
        static int write(DataOutput output) throws IOException {
            // write header
            output.writeLong(BPLIST00);
            return HEADER_SIZE;
        }
        // CHECKSTYLE:ON
    }

    /**
     * A deferred table entry: ReferenceTable replaces a stored PListValue with the result of
     * getValue the first time that slot is read or set.
     */
    public interface PListValue<T> {

        /**
         * Stored in a ReferenceTable, this materialises as null on first access.
         */
        PListValue<Object> NULL = new PListValue<Object>() {

            @Override
            public Object getValue() {
                return null;
            }

            @Override
            public String toString() {
                return "NULL";
            }
        };

        T getValue();
    }

    /**
     * An unsigned big-endian integer width in bytes, used for object references, extended counts
     * and trailer offsets; widths 1 to 16 are shared instances from a cache.
     */
    public static final class RefSize {

        private static final Logger log = LoggerFactory.getLogger(RefSize.class);
        /**
         * Indexed by width, so slot 0 exists but is never handed out, because ofSize rejects
         * widths below 1.
         */
        private static final RefSize[] REF_CACHE;

        static {
            RefSize[] cache = new RefSize[17];
            for (int i = 0; i < cache.length; i++) {
                cache[i] = new RefSize(i);
            }
            REF_CACHE = cache;
        }

        private final int size;

        private RefSize(int typeSize) {
            this.size = typeSize;
        }

        /**
         * The width is 1 << (highest set bit / 8): bits 0 to 7 give 1 byte, 8 to 15 give 2, 16 to
         * 23 give 4, 24 to 31 give 8. So 200 needs 1 byte, 256 needs 2 and 70000 needs 4; zero
         * gives 1.
         */
        public static RefSize forValue(long value) {
            int bits = (value == 0 ? 0 : (63 - Long.numberOfLeadingZeros(value)));
            int refsize = (1 << (bits >>> 3));
            return ofSize(refsize);
        }

        /**
         * Widths above 16 get a fresh instance; RefSize has no equals, so compare size() values
         * rather than instances.
         */
        public static RefSize ofSize(int bytesize) {
            Preconditions.checkCondition(bytesize > 0, "Invalid type reference size %d", bytesize);
            if (bytesize < REF_CACHE.length)
                return REF_CACHE[bytesize];
            else
                return new RefSize(bytesize);
        }

        /**
         * Widths 1, 2 and 4 are read unsigned; 8 reads the raw long, so a set top bit gives a
         * negative result. Other widths read that many bytes as an unsigned number and keep its
         * low 64 bits: 01 00 00 gives 65536.
         */
        public long read(DataInput data) throws IOException {
            long result;
            // @formatter:off
            switch (size * 8) {
                case 8: result = (data.readUnsignedByte()); break;
                case 16: result = (data.readUnsignedShort()); break;
                case 32: result = (data.readInt() & 0xFFFFFFFFL); break;
                case 64: result = (data.readLong()); break;
                default: {
                    byte[] bytes = new byte[size];
                    data.readFully(bytes);
                    return new BigInteger(1, bytes).longValue();
                }
            }
            // @formatter:on
            return result;
        }

        public int size() {
            return size;
        }

        @Override
        public String toString() {
            return "RefSize [" + size + "]";
        }

        /**
         * Only widths 1, 2, 4 and 8 can be written; the narrower ones keep just the low bits of
         * ref, so 300 at width 1 is written as 44.
         */
        public int write(DataOutput output, long ref) throws IOException {
            log.trace("write: Type = {}; ref = {}", this, ref);
            // @formatter:off
            switch (size * 8) {
                case 8: output.writeByte((int) ref);
                    break;
                case 16: output.writeShort((int) ref);
                    break;
                case 32: output.writeInt((int) ref);
                    break;
                case 64: output.writeLong(ref);
                    break;
                default: throw new IllegalArgumentException("Unsupported type size " + size);
            }
            // @formatter:on
            return size;
        }
    }

    /**
     * Anything that resolves positions through a shared object list.
     */
    public interface Reference {

        List<Object> referenceTable();

    }

    /**
     * A read-only List view whose elements are indexes into the shared table; each get looks the
     * entry up again, so a table slot replaced later shows through. Reading fills slots with
     * setValueRef, and the visitor does the same when building a table for writing.
     */
    public static class ReferenceArray extends AbstractList<Object> implements ReferenceCollection<Object> {

        private final List<Object> referenceTable;
        /**
         * Package-visible so ReferenceTable.toString can print the raw indexes; its length is the
         * capacity, not the size.
         */
        int[]           valueRefs;
        /**
         * One past the highest slot set so far; slots below it that were never set hold 0.
         */
        private int     size;

        public ReferenceArray(List<Object> table) {
            this.referenceTable = table;
            this.valueRefs = new int[16];
        }

        public ReferenceArray(List<Object> refTable, int count) {
            this.referenceTable = refTable;
            this.valueRefs = new int[count];
        }

        /**
         * Grows to the larger of the request and double the current length: 16 slots asked for 17
         * become 32.
         */
        protected void ensureCapacity(int capacity) {
            if (valueRefs.length < capacity) {
                valueRefs = Arrays.copyOf(valueRefs, Math.max(capacity, valueRefs.length * 2));
            }
        }

        /**
         * Linear search with equals over the resolved elements; returns the stored element, not
         * the argument.
         */
        protected Object get(Object object) {
            for (int i = 0; i < size; i++) {
                Object value = get(i);
                if (value.equals(object))
                    return value;
            }
            return null;
        }

        /**
         * Appends after the last set slot.
         */
        @Override
        public void addValueRef(long ref) {
            setValueRef(size, ref);
        }

        @Override
        public boolean contains(Object o) {
            return get(o) != null;
        }

        /**
         * Resolves through the table on each call, so ReferenceTable placeholders are materialised
         * here.
         */
        @Override
        public Object get(int i) {
            return referenceTable.get(valueRefs[i]);
        }

        @Override
        public long getValueRef(int index) {
            return valueRefs[index];
        }

        @Override
        public int indexOf(Object o) {
            for (int i = 0; i < size; i++) {
                Object value = get(i);
                if (value.equals(o))
                    return i;
            }
            return -1;
        }

        @Override
        public boolean isEmpty() {
            return size == 0;
        }

        @Override
        public List<Object> referenceTable() {
            return referenceTable;
        }

        /**
         * Setting index 3 on an empty array makes size 4 and leaves slots 0 to 2 at reference 0;
         * the long ref is narrowed to int.
         */
        @Override
        public void setValueRef(int index, long ref) {
            size = Math.max(size, index + 1);
            ensureCapacity(size);
            valueRefs[index] = (int) ref;
        }

        @Override
        public int size() {
            return size;
        }

        /**
         * An element that is this list itself prints as (this) instead of recursing; text is
         * quoted and byte buffers show at most 64 bytes in hex.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("( ");
            for (int i = 0; i < size; i++) {
                if (i > 0)
                    sb.append(", ");
                Object value = get(i);
                String valueStr = ((value == this) ? "(this)" : String.valueOf(value));
                if (value instanceof CharSequence) {
                    sb.append('"').append(valueStr).append('"');
                } else if (value instanceof ByteBuffer) {
                    sb.append('<').append(toHexString((ByteBuffer) value, 64)).append('>');
                } else {
                    sb.append(valueStr);
                }
            }
            sb.append(" )");
            return sb.toString();
        }
    }

    /**
     * The index-based access shared by the three container kinds; writeCollection and
     * ReferenceIterator rely on nothing else.
     */
    public interface ReferenceCollection<T> extends Reference {

        void addValueRef(long ref);

        T get(int index);

        long getValueRef(int index);

        void setValueRef(int index, long ref);

        int size();
    }

    /**
     * A read-only Map view over parallel key and value index arrays into the shared table; every
     * key must resolve to a String. Key lookups fill keyMapping lazily, and iteration goes through
     * ReferenceEntrySet, which builds an immutable entry per index.
     */
    public static class ReferenceDictionary extends AbstractMap<String, Object> implements ReferenceCollection<Map.Entry<String, Object>> {

        /**
         * keyRefs and valueRefs always have the same length, since ensureCapacity grows them
         * together.
         */
        int[]                       keyRefs;
        int[]                       valueRefs;
        private int                 size;
        private final List<Object>  referenceTable;
        /**
         * Key to index cache filled in index order by get(Object); while keys are distinct its
         * size equals the number of indexes already scanned.
         */
        private final Map<String, Integer> keyMapping;

        /**
         * The entry view AbstractMap builds on; its iterator makes entries through get(int) and
         * cannot remove.
         */
        private final class ReferenceEntrySet extends AbstractSet<Map.Entry<String, Object>> {

            @Override
            public Iterator<Map.Entry<String, Object>> iterator() {
                return new ReferenceIterator<>(ReferenceDictionary.this);
            }

            @Override
            public int size() {
                return ReferenceDictionary.this.size;
            }
        }

        public ReferenceDictionary(List<Object> refTable) {
            this.referenceTable = refTable;
            this.keyRefs = new int[16];
            this.valueRefs = new int[16];
            this.keyMapping = new HashMap<>();
        }

        public ReferenceDictionary(List<Object> refTable, int count) {
            this.referenceTable = refTable;
            this.keyRefs = new int[count];
            this.valueRefs = new int[count];
            this.keyMapping = new HashMap<>(count);
        }

        /**
         * Both arrays grow together, so the length of valueRefs stands for both.
         */
        protected void ensureCapacity(int capacity) {
            if (valueRefs.length < capacity) {
                int newCapacity = Math.max(capacity, valueRefs.length * 2);
                valueRefs = Arrays.copyOf(valueRefs, newCapacity);
                keyRefs = Arrays.copyOf(keyRefs, newCapacity);
            }
        }

        /**
         * Opens a new pair; addValueRef then fills the value of the most recently opened pair, so
         * the two must be called in that order.
         */
        public void addKeyRef(long ref) {
            setKeyRef(size, ref);
        }

        /**
         * Targets index size - 1, the last key added.
         */
        @Override
        public void addValueRef(long ref) {
            setValueRef(size - 1, ref);
        }

        /**
         * A new view on each call that reads the live arrays, so later changes show through.
         */
        @Override
        public Set<Map.Entry<String, Object>> entrySet() {
            return new ReferenceEntrySet();
        }

        @Override
        public Map.Entry<String, Object> get(int i) {
            return new AbstractMap.SimpleImmutableEntry<>(getKey(i), getValue(i));
        }

        /**
         * Checks the cache first, then scans the indexes not yet cached, caching each key until
         * one matches. With five keys and none cached, a lookup of the third caches indexes 0 to 2
         * and returns; a later miss caches the rest and returns null.
         */
        @Override
        public Object get(Object key) {
            Integer index = keyMapping.get(key);
            if (index != null)
                return getValue(index);
            // lazily map all missing keys
            for (int i = keyMapping.size(); i < size; i++) {
                String aKey = getKey(i);
                keyMapping.put(aKey, i);
                if (aKey.equals(key)) {
                    return getValue(i);
                }
            }
            return null;
        }

        /**
         * Throws IllegalStateException when the referenced entry is not a String.
         */
        public String getKey(int index) {
            Object key = referenceTable.get(keyRefs[index]);
            if (key instanceof String)
                return (String) key;
            throw new IllegalStateException("Got illegal key value " + keyRefs[index] + " : (" + key.getClass() + ") " + key);
        }

        public long getKeyRef(int index) {
            return keyRefs[index];
        }

        public Object getValue(int index) {
            return referenceTable.get(valueRefs[index]);
        }

        @Override
        public long getValueRef(int index) {
            return valueRefs[index];
        }

        /**
         * get runs first so the lazy scan has cached the key before keyMapping is asked for its
         * index.
         */
        public int indexOf(Object obj) {
            return get(obj) != null ? keyMapping.get(obj) : -1;
        }

        @Override
        public List<Object> referenceTable() {
            return referenceTable;
        }

        public void setKeyRef(int index, long ref) {
            size = Math.max(size, index + 1);
            ensureCapacity(size);
            keyRefs[index] = (int) ref;
        }

        /**
         * The key slot at the same index must already hold a reference above zero, or
         * checkCondition fails.
         */
        @Override
        public void setValueRef(int index, long ref) {
            Preconditions.checkCondition(keyRefs[index] > 0, "Attempt to insert value without a key");
            size = Math.max(size, index + 1);
            ensureCapacity(size);
            valueRefs[index] = (int) ref;
        }

        @Override
        public int size() {
            return size;
        }

        /**
         * Prints "key" = value; pairs; a value that is this dictionary prints as (this), text is
         * quoted and byte buffers show at most 64 bytes in hex.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("{ ");
            for (int i = 0; i < size; i++) {
                Object key = getKey(i);
                sb.append('"').append(key).append('"');
                sb.append(" = ");
                Object value = getValue(i);
                if (value instanceof CharSequence) {
                    sb.append('"').append(value.toString()).append('"');
                } else if (value instanceof ByteBuffer) {
                    sb.append('<').append(toHexString((ByteBuffer) value, 64)).append('>');
                } else {
                    String valueStr = ((value == this) ? "(this)" : String.valueOf(value));
                    sb.append(valueStr);
                }
                sb.append("; ");
            }
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Walks a ReferenceCollection by index from 0 and reads its size on each hasNext, so slots
     * added during iteration are still visited.
     */
    public static class ReferenceIterator<T> implements Iterator<T> {

        private int                   index      = 0;

        private ReferenceCollection<T> refCollection;

        ReferenceIterator(ReferenceCollection<T> collection) {
            this.refCollection = collection;
        }

        @Override
        public boolean hasNext() {
            return index < refCollection.size();
        }

        @Override
        public T next() {
            if (!hasNext())
                throw new NoSuchElementException();
            return refCollection.get(index++);
        }

        /**
         * Removal is unsupported, so views built on this iterator cannot drop entries.
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A handle to one slot of an object list: creating it appends the value and keeps that slot's
     * index. Equality and hash use the index alone without comparing lists, and setValue replaces
     * the slot's content, which the visitor uses to swap a container for its reference form.
     */
    public static class ReferenceObject implements Reference, PListValue<Object> {

        private final List<Object> referenceTable;

        private final int ref;

        public ReferenceObject(List<Object> objectList, Object v) {
            referenceTable = objectList;
            // The index is taken before add, so it names the slot the value goes into.
            ref = objectList.size();
            objectList.add(v);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ReferenceObject) {
                return ((ReferenceObject) obj).ref == ref;
            }
            return false;
        }

        @Override
        public Object getValue() {
            return referenceTable.get(ref);
        }

        @Override
        public int hashCode() {
            return ref;
        }

        public int ref() {
            return ref;
        }

        @Override
        public List<Object> referenceTable() {
            return referenceTable;
        }

        public void setValue(Object obj) {
            referenceTable.set(ref, obj);
        }

        /**
         * Shows the slot's class, identity hash, index and value.
         */
        @Override
        public String toString() {
            Object obj = getValue();
            return "{" + obj.getClass().getSimpleName() + "@" + System.identityHashCode(obj) + " : " + ref + " : " + obj.toString()
                    + "}";
        }
    }

    /**
     * Flattens a graph of maps, lists, sets and other values into objectList, the table that
     * writeObject serialises entry by entry. Equal plain values share one slot, containers are
     * told apart by identity, and each container's slot is overwritten with a ReferenceArray,
     * ReferenceSet or ReferenceDictionary of its children's indexes. Work is kept on a deque
     * rather than recursion, and the visited set stops a slot's container from being expanded
     * twice.
     */
    public static class ReferenceObjectVisitor {

        /**
         * Key for objectMap: containers compare by identity with identity hashes, other values by
         * equals and hashCode, so two equal strings share a slot while two equal lists do not.
         */
        static class VisitorObject<E> {

            private final E       object;
            private final boolean isCollection;
            private final int     hashCode;

            VisitorObject(E e) {
                object = e;
                isCollection = (e instanceof Collection || (e instanceof Map));
                hashCode = (isCollection ? System.identityHashCode(e) : Objects.hashCode(e));
            }

            @Override
            public int hashCode() {
                return hashCode;
            }

            @Override
            public boolean equals(Object obj) {
                if (obj == this)
                    return true;
                if (!(obj instanceof VisitorObject<?>))
                    return false;
                Object o = ((VisitorObject<?>) obj).object;
                if (isCollection) {
                    // collections must be the same instance
                    return o == object;
                }
                // values can be equal
                return Objects.equals(object, o);
            }
        }

        /**
         * push puts the root at the front and children are added at the back, so pop takes them in
         * the order they were queued.
         */
        final Deque<Object>                                 objectsToVisit = new LinkedList<>();
        /**
         * Value or container to its current slot; childRef can move an entry to a newer slot.
         */
        final Map<VisitorObject<Object>, ReferenceObject>   objectMap      = new HashMap<>(4096);
        /**
         * With an empty list the root takes slot 0, the topObject that Trailer(int, long) sets.
         */
        final List<Object>                                  objectList;
        /**
         * Identity set of slot handles; a container is expanded only once per handle.
         */
        final Set<Object>                                   visited        = Collections.newSetFromMap(new IdentityHashMap<>());

        ReferenceObjectVisitor(List<Object> objectTable) {
            this.objectList = objectTable;
        }

        /**
         * Hook for converting values before they get a slot; childRef applies it and visitObj
         * applies it again to that result, so an override should return an already converted value
         * unchanged.
         */
        protected Object adapt(Object value) {
            return value;
        }

        /**
         * Finds or makes the slot for a child of the container at parentRef. A child whose slot
         * precedes the parent's gets a new slot after it, and objectMap points to the new one from
         * then on: with the parent at 5 and "a" already at 2, "a" is appended again, say at 9, and
         * later parents share slot 9.
         */
        protected ReferenceObject childRef(ReferenceObject parentRef, Object v) {
            Object obj = adapt(v);
            ReferenceObject ref = visitObj(obj);
            if (ref.ref() < parentRef.ref()) {
                // ensure new elements are created later in the children table
                ref = new ReferenceObject(objectList, obj);
                objectMap.put(new VisitorObject<Object>(obj), ref);
            }
            return ref;
        }

        /**
         * A null root adds nothing; each popped element may queue more, and the loop runs until
         * none are left.
         */
        void visit(Object object) {
            if (object == null)
                return;
            objectsToVisit.push(object);
            while (!objectsToVisit.isEmpty()) {
                Object obj = objectsToVisit.pop();
                visitElement(obj);
            }
        }

        /**
         * Maps are tested first, then lists, then sets; anything else just receives a slot. The
         * cast assumes String keys: visitMap's loops cast each key and throw ClassCastException
         * otherwise.
         */
        void visitElement(Object obj) {
            if (obj instanceof Map<?, ?>) {
                visitMap((Map<String, ?>) obj);
            } else if (obj instanceof List<?>) {
                visitList((List<?>) obj);
            } else if (obj instanceof Set<?>) {
                visitSet((Set<?>) obj);
            } else {
                visitObj(obj);
            }
        }

        /**
         * Gives the list a slot, replaces its content with a ReferenceArray and records one child
         * index per element in iteration order, queuing each child for its own visit.
         */
        void visitList(List<?> list) {
            ReferenceObject ref = visitObj(list);
            if (!visited.add(ref))
                return;
            ReferenceArray refArray = new ReferenceArray(objectList, list.size());
            ref.setValue(refArray);
            int i = 0;
            for (Object value : list) {
                ReferenceObject valueRef = childRef(ref, value);
                // The slot's current content is queued, which for a fresh slot is the value as
                // adapt returned it.
                objectsToVisit.add(valueRef.getValue());
                refArray.setValueRef(i++, valueRef.ref());
            }
        }

        /**
         * Two passes over the key set give keys slots first and values second, so key i and value
         * i pair up only because an unchanged map iterates its key set in the same order both
         * times. Keys are set before values, which ReferenceDictionary.setValueRef requires.
         */
        void visitMap(Map<String, ?> dict) {
            ReferenceObject ref = visitObj(dict);
            if (!visited.add(ref)) {
                return;
            }
            ReferenceDictionary refDict = new ReferenceDictionary(objectList, dict.size());
            ref.setValue(refDict);
            int i = 0;
            Set<String> keys = dict.keySet();
            for (String key : keys) {
                ReferenceObject keyRef = childRef(ref, key);
                // The key itself is queued; visiting a String only finds its existing slot.
                objectsToVisit.add(key);
                refDict.setKeyRef(i++, keyRef.ref());
            }
            i = 0;
            for (String key : keys) {
                ReferenceObject valueRef = childRef(ref, dict.get(key));
                objectsToVisit.add(valueRef.getValue());
                refDict.setValueRef(i++, valueRef.ref());
            }
        }

        /**
         * Returns the slot recorded for an equal value or the same container, or else appends the
         * adapted value to objectList and records the new slot.
         */
        ReferenceObject visitObj(Object value) {
            Object obj = adapt(value);
            VisitorObject<Object> v = new VisitorObject<>(obj);
            if (objectMap.containsKey(v))
                return objectMap.get(v);
            ReferenceObject refObj = new ReferenceObject(objectList, obj);
            objectMap.put(v, refObj);
            return refObj;
        }

        /**
         * Same steps as visitList, with a ReferenceSet and the set's iteration order.
         */
        void visitSet(Set<?> set) {
            ReferenceObject ref = visitObj(set);
            if (!visited.add(ref))
                return;
            ReferenceSet refSet = new ReferenceSet(objectList, set.size());
            ref.setValue(refSet);
            int i = 0;
            for (Object value : set) {
                ReferenceObject valueRef = childRef(ref, value);
                objectsToVisit.add(valueRef.getValue());
                refSet.setValueRef(i++, valueRef.ref());
            }
        }
    }

    /**
     * A read-only Set view over indexes into the shared table; lookups fill valueMap lazily, as
     * ReferenceDictionary does for keys, and iteration resolves each slot through
     * ReferenceIterator.
     */
    public static class ReferenceSet extends AbstractSet<Object> implements ReferenceCollection<Object> {

        private final List<Object> referenceTable;
        /**
         * Element to index cache filled in index order by get(Object).
         */
        private final Map<Object, Integer> valueMap;
        int[]           valueRefs;
        private int     size;

        public ReferenceSet(List<Object> table) {
            this.referenceTable = table;
            this.valueRefs = new int[16];
            this.valueMap = new HashMap<>();
        }

        public ReferenceSet(List<Object> refTable, int count) {
            this.referenceTable = refTable;
            this.valueRefs = new int[count];
            this.valueMap = new HashMap<>(count);
        }

        protected void ensureCapacity(int capacity) {
            if (valueRefs.length < capacity)
                valueRefs = Arrays.copyOf(valueRefs, Math.max(capacity, valueRefs.length * 2));
        }

        @Override
        public void addValueRef(long ref) {
            setValueRef(size, ref);
        }

        @Override
        public boolean contains(Object o) {
            return get(o) != null;
        }

        @Override
        public Object get(int i) {
            return referenceTable.get(valueRefs[i]);
        }

        /**
         * Returns the stored element equal to the argument, or null; the scan resumes at
         * valueMap.size(), so each index is resolved and cached once while elements are distinct.
         */
        public Object get(Object object) {
            Integer index = valueMap.get(object);
            if (index != null)
                return get(index);
            // lazily map all missing keys
            for (int i = valueMap.size(); i < size; i++) {
                Object value = get(i);
                valueMap.put(value, i);
                if (value.equals(object)) {
                    return value;
                }
            }
            return null;
        }

        @Override
        public long getValueRef(int index) {
            return valueRefs[index];
        }

        /**
         * get runs first so the element is cached before valueMap is asked for its index.
         */
        public int indexOf(Object o) {
            return get(o) != null ? valueMap.get(o) : -1;
        }

        @Override
        public boolean isEmpty() {
            return size == 0;
        }

        @Override
        public Iterator<Object> iterator() {
            return new ReferenceIterator<>(this);
        }

        @Override
        public List<Object> referenceTable() {
            return referenceTable;
        }

        /**
         * No membership check is made, so one reference can occupy several slots; ref is narrowed
         * to int.
         */
        @Override
        public void setValueRef(int index, long ref) {
            size = Math.max(size, index + 1);
            ensureCapacity(size);
            valueRefs[index] = (int) ref;
        }

        @Override
        public int size() {
            return size;
        }
    }

    /**
     * A List over a delegate that materialises PListValue entries: the first get or set of a slot
     * replaces a stored PListValue with its value, and later calls see the plain value. Appends go
     * straight to the delegate; removal is not supported.
     */
    public static class ReferenceTable extends AbstractList<Object> {

        protected final List<Object> delegate;

        ReferenceTable() {
            delegate = new ArrayList<>();
        }

        ReferenceTable(int size) {
            delegate = new ArrayList<>(size);
        }

        /**
         * Wraps the given list itself, so both see the same entries.
         */
        ReferenceTable(List<Object> list) {
            delegate = list;
        }

        /**
         * Runs before every get and set; the resolved value is written back, so getValue runs once
         * per stored placeholder.
         */
        protected void willRead(int index) {
            // replace a PListValue placeholder by its actual value on access
            Object value = delegate.get(index);
            if (value instanceof PListValue<?>) {
                value = ((PListValue<?>) value).getValue();
                delegate.set(index, value);
            }
        }

        @Override
        public boolean add(Object e) {
            return delegate.add(e);
        }

        @Override
        public boolean addAll(Collection<?> c) {
            return delegate.addAll(c);
        }

        @Override
        public Object get(int index) {
            willRead(index);
            return delegate.get(index);
        }

        @Override
        public Object set(int index, Object element) {
            // The slot is materialised first, so set returns the resolved previous value rather
            // than the placeholder.
            willRead(index);
            return delegate.set(index, element);
        }

        @Override
        public int size() {
            return delegate.size();
        }

        /**
         * One line per slot; containers show their raw index arrays, which include spare capacity
         * beyond size, and iterating through get materialises every placeholder.
         */
        @Override
        public String toString() {
            int i = 0;
            StringBuilder sb = new StringBuilder();
            for (Object o : this) {
                sb.append(i++).append("\t: ");
                if (o instanceof ReferenceDictionary) {
                    sb.append("<Dictionary: keys =");
                    for (int ref : ((ReferenceDictionary) o).keyRefs) {
                        sb.append(" ").append(ref);
                    }
                    sb.append("; values =");
                    for (int ref : ((ReferenceDictionary) o).valueRefs) {
                        sb.append(" ").append(ref);
                    }
                    sb.append(">");

                } else if (o instanceof ReferenceArray) {
                    sb.append("<Array:");
                    for (int ref : ((ReferenceArray) o).valueRefs) {
                        sb.append(" ").append(ref);
                    }
                    sb.append(">");

                } else if (o instanceof ReferenceSet) {
                    sb.append("<Set:");
                    for (int ref : ((ReferenceSet) o).valueRefs) {
                        sb.append(" ").append(ref);
                    }
                    sb.append(">");

                } else {
                    sb.append(o); 
                }
                sb.append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * Adapts one ByteBuffer to both DataInput and SeekableByteChannel, so the same object can be
     * positioned like a channel and read with DataInput methods. Reads follow the buffer's
     * position and byte order, running out of bytes becomes EOFException as DataInput requires,
     * and after close the state checks throw IOException.
     */
    public static class SeekableDataChannel implements DataInput, SeekableByteChannel {

        private ByteBuffer byteBuffer;

        public SeekableDataChannel(ByteBuffer buffer) {
            this.byteBuffer = buffer;
        }

        public SeekableDataChannel(byte[] bytes) {
            this.byteBuffer = ByteBuffer.wrap(bytes);
        }

        private void checkClosed() throws IOException {
            if (byteBuffer == null)
                throw new IOException("Channel is closed");
        }

        @Override
        public void close() throws IOException {
            // Dropping the buffer is the only close action; the buffer itself is left as it is.
            byteBuffer = null;
        }

        @Override
        public boolean isOpen() {
            return (byteBuffer != null);
        }

        @Override
        public long position() throws IOException {
            checkClosed();
            return byteBuffer.position();
        }

        /**
         * The new position is narrowed to int; ByteBuffer rejects a position past its limit with
         * IllegalArgumentException.
         */
        @Override
        public SeekableByteChannel position(long newPosition) throws IOException {
            checkClosed();
            byteBuffer.position((int) newPosition);
            return this;
        }

        /**
         * Copies at most dst.remaining() bytes and returns -1 when nothing remains. With 100 bytes
         * left and room for 30, the limit drops to position + 30 for the copy and is restored in
         * finally even if put fails.
         */
        @Override
        public int read(ByteBuffer dst) throws IOException {
            checkClosed();
            if (!byteBuffer.hasRemaining())
                return -1;
            if (dst.remaining() < byteBuffer.remaining()) {
                int limit = byteBuffer.limit();
                int toRead = dst.remaining();
                byteBuffer.limit(byteBuffer.position() + toRead);
                try {
                    dst.put(byteBuffer);
                } finally {
                    byteBuffer.limit(limit);
                }
                return toRead;
            } else {
                int read = byteBuffer.remaining();
                dst.put(byteBuffer);
                return read;
            }
        }

        @Override
        public boolean readBoolean() throws IOException {
            checkClosed();
            try {
                return (byteBuffer.get() != 0);
            } catch (BufferUnderflowException e) {
                throw new EOFException(e.getMessage());
            }
        }

        @Override
        public byte readByte() throws IOException {
            checkClosed();
            try {
                return byteBuffer.get();
            } catch (BufferUnderflowException e) {
                throw new EOFException(e.getMessage());
            }
        }

        @Override
        public char readChar() throws IOException {
            checkClosed();
            try {
                return byteBuffer.getChar();
            } catch (BufferUnderflowException e) {
                throw new EOFException(e.getMessage());
            }
        }

        @Override
        public double readDouble() throws IOException {
            checkClosed();
            try {
                return byteBuffer.getDouble();
            } catch (BufferUnderflowException e) {
                throw new EOFException(e.getMessage());
            }
        }

        @Override
        public float readFloat() throws IOException {
            checkClosed();
            try {
                return byteBuffer.getFloat();
            } catch (BufferUnderflowException e) {
                throw new EOFException(e.getMessage());
            }
        }

        @Override
        public void readFully(byte[] b) throws IOException {
            checkClosed();
            try {
                byteBuffer.get(b);
            } catch (BufferUnderflowException e) {
                throw new EOFException(e.getMessage());
            }
        }

        @Override
        public void readFully(byte[] b, int off, int len) throws IOException {
            checkClosed();
            try {
                byteBuffer.get(b, off, len);
            } catch (BufferUnderflowException e) {
                throw new EOFException(e.getMessage());
            }
        }

        @Override
        public int readInt() throws IOException {
            checkClosed();
            try {
                return byteBuffer.getInt();
            } catch (BufferUnderflowException e) {
                throw new EOFException(e.getMessage());
            }
        }

        @Override
        public String readLine() throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public long readLong() throws IOException {
            checkClosed();
            try {
                return byteBuffer.getLong();
            } catch (BufferUnderflowException e) {
                throw new EOFException(e.getMessage());
            }
        }

        @Override
        public short readShort() throws IOException {
            checkClosed();
            try {
                return byteBuffer.getShort();
            } catch (BufferUnderflowException e) {
                throw new EOFException(e.getMessage());
            }
        }

        @Override
        public int readUnsignedByte() throws IOException {
            checkClosed();
            try {
                return (byteBuffer.get() & BYTE_MASK);
            } catch (BufferUnderflowException e) {
                throw new EOFException(e.getMessage());
            }
        }

        @Override
        public int readUnsignedShort() throws IOException {
            checkClosed();
            try {
                return (byteBuffer.getShort() & SHORT_MASK);
            } catch (BufferUnderflowException e) {
                throw new EOFException(e.getMessage());
            }
        }

        /**
         * Uses the standard modified-UTF-8 decoder, which calls back into this object's
         * readUnsignedShort and readFully.
         */
        @Override
        public String readUTF() throws IOException {
            return DataInputStream.readUTF(this);
        }

        /**
         * Reports capacity, not limit, so truncate does not change it; checkAvailable computes the
         * remaining input from this value.
         */
        @Override
        public long size() throws IOException {
            checkClosed();
            return byteBuffer.capacity();
        }

        /**
         * Skips at most the remaining bytes and returns how many; zero or negative requests skip
         * nothing.
         */
        @Override
        public int skipBytes(int n) throws IOException {
            checkClosed();
            if (n <= 0)
                return 0;
            int toSkip = Math.min(n, byteBuffer.remaining());
            byteBuffer.position(byteBuffer.position() + toSkip);
            return toSkip;
        }

        /**
         * Sets the limit, which may not exceed capacity; ByteBuffer pulls the position back if it
         * lies beyond the new limit.
         */
        @Override
        public SeekableByteChannel truncate(long size) throws IOException {
            checkClosed();
            byteBuffer.limit((int) size);
            return this;
        }

        /**
         * Writes at the buffer's position, partly when src holds more than fits: with 50 bytes
         * offered and 20 free, a slice of src limited to 20 is copied and src is advanced by 20 by
         * hand, since only the slice moved.
         */
        @Override
        public int write(ByteBuffer src) throws IOException {
            checkClosed();
            if (src.remaining() > byteBuffer.remaining()) {
                ByteBuffer newSrc = src.slice();
                int toWrite = byteBuffer.remaining();
                newSrc.limit(newSrc.position() + toWrite);
                byteBuffer.put(newSrc);
                src.position(src.position() + toWrite);
                return toWrite;
            } else {
                int written = src.remaining();
                byteBuffer.put(src);
                return written;
            }
        }

    }

    /**
     * The fixed block at the end of the list: 5 unused bytes, a sort version byte, the offset and
     * object reference widths, then object count, root index and offset table position as longs, 5
     * + 3 + 3 * 8 = 32 bytes.
     */
    public static class Trailer {

        private static final Logger log  = LoggerFactory.getLogger(Trailer.class);

        public static final int     SIZE = 32;

        /**
         * Read into and written back as is; a trailer built in code writes five zero bytes.
         */
        private byte[]              unused = new byte[5];
        public int                  sortVersion;
        public RefSize              offsetRefSize;
        public RefSize              objectRefSize;
        public long                 objectCount;
        public long                 topObject;
        public long                 offsetTableOffset;

        Trailer() {
        }

        /**
         * Reads and validates in one step, so no unchecked trailer is handed out.
         */
        Trailer(DataInput data) throws IOException {
            read(data);
            validate();
            log.trace("read: {}", this);
        }

        /**
         * Derives both widths from the values they must hold: 300 objects give 2-byte references
         * and an offset of 70000 gives 4-byte offsets. The root index is set to 0.
         */
        public Trailer(int count, long offset) {
            this.sortVersion = 0;
            this.topObject = 0;
            this.objectCount = count;
            this.objectRefSize = RefSize.forValue(objectCount);
            this.offsetTableOffset = offset;
            this.offsetRefSize = RefSize.forValue(offsetTableOffset);
        }

        void read(DataInput input) throws IOException {
            input.readFully(unused);
            sortVersion = (input.readByte() & BYTE_MASK);
            // Width bytes are masked to 0 to 255; ofSize rejects 0 before validate runs.
            offsetRefSize = RefSize.ofSize(input.readByte() & BYTE_MASK);
            objectRefSize = RefSize.ofSize(input.readByte() & BYTE_MASK);
            objectCount = input.readLong(); // CHECKSTYLE:IGNORE MagicNumber FOR 2 LINES
            topObject = input.readLong();
            offsetTableOffset = input.readLong();
        }

        /**
         * The bound on objectCount keeps the int casts in read exact; the offset table must start
         * after the header, and at least one object must exist for topObject to name.
         */
        void validate() {
            Preconditions.checkCondition(sortVersion == 0, "Unsupported sort version %s", sortVersion);
            Preconditions.checkCondition(objectCount < Integer.MAX_VALUE, "Invalid number of objects %d", objectCount);
            Preconditions.checkCondition(offsetTableOffset < Integer.MAX_VALUE, "Invalid offset table position %d", offsetTableOffset);
            Preconditions.checkCondition(offsetTableOffset > HEADER_SIZE, "Invalid offset table position %d", offsetTableOffset);
            Preconditions.checkCondition(objectCount > 0, "Invalid number of objects %d", objectCount);
            Preconditions.checkCondition(topObject < objectCount, "Invalid root object position %d", topObject);
        }

        /**
         * output.write(int) keeps the low byte, so sortVersion and each width take one byte, in
         * the order read expects.
         */
        void write(DataOutput output) throws IOException {
            output.write(unused);
            output.write(sortVersion);
            output.write((byte) offsetRefSize.size());
            output.write((byte) objectRefSize.size());
            output.writeLong(objectCount);
            output.writeLong(topObject);
            output.writeLong(offsetTableOffset);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("sortVersion: ").append(sortVersion);
            sb.append("; offsetRefSize: ").append(offsetRefSize.size);
            sb.append("; objectRefSize: ").append(objectRefSize.size);
            sb.append("; objectCount: ").append(objectCount);
            sb.append("; topObject: ").append(topObject);
            sb.append("; offsetTableOffset: ").append(offsetTableOffset); // CHECKSTYLE:IGNORE MagicNumber
            return sb.toString();
        }
    }

    /**
     * Object kinds keyed by marker byte. A mask ending in an all-ones nibble claims every marker
     * of its high nibble, since that nibble then carries a count or size; masks up to 0x0f name a
     * single byte.
     */
    public enum Type {

        // CHECKSTYLE:OFF
        NULL(0x00, "Null", true),
        FALSE(0x08, "False", true),
        TRUE(0x09, "True", true),
        URLREL(0x0c, "URL (Relative)", true),
        URLABS(0x0d, "URL (Absolute)", true),
        UUID(0x0e, "UUID", true),
        FILL(0x0f, "Fill", true),
        INT(0x1f, "Int", true),
        REAL(0x2f, "Real", true),
        DATE(0x33, "Date", true),
        DATA(0x4f, "Data", false),
        ASCII(0x5f, "ASCII String", false),
        UTF16(0x6f, "UTF-16 String", false),
        UTF8(0x7f, "UTF-8 String", false),
        UID(0x8f, "UID", true),
        ARRAY(0xaf, "Array", false),
        ORDSET(0xbf, "Ordered Set", false), // Ordered Set
        SET(0xcf, "Set", false), // Set
        DICT(0xdf, "Dictionary", false); // Dictionary
        // CHECKSTYLE:ON

        private static final Type[] typeMap;

        static {
            // One entry per marker byte; bytes no type claims stay null, so forValue can return
            // null.
            typeMap = new Type[256]; // CHECKSTYLE:IGNORE MagicNumber
            for (Type aType : values()) {
                // Masks above FILL claim each byte from their high nibble up to the mask whose
                // bits are a subset of the mask: INT 0x1f takes 0x10 to 0x1f, DATE 0x33 takes
                // 0x30, 0x31, 0x32 and 0x33.
                if (aType.mask > Type.FILL.mask) {
                    // each bit pattern for this case
                    for (int bit = aType.mask & TYPE_MASK; bit <= aType.mask; bit++) {
                        if ((aType.mask & bit) == bit) {
                            typeMap[bit] = aType;
                        }
                    }
                } else {
                    typeMap[aType.mask] = aType;
                }
            }
        }

        /**
         * The marker pattern; together with value() it decides both decoding and the marker
         * written.
         */
        int     mask;
        String  name;

        /**
         * When true the low nibble is never an extended-count flag; INT and REAL use it as a size
         * exponent instead.
         */
        boolean fixedLength;

        Type(int valueMask, String aName, boolean length) {
            this.mask = valueMask;
            this.name = aName;
            this.fixedLength = length;
        }

        /**
         * Masks the sign-extended byte from readByte, so marker -33 finds the entry at 0xdf.
         */
        public static Type forValue(int val) {
            return typeMap[val & BYTE_MASK];
        }

        /**
         * Returns the low nibble, except that 15 on a variable-length type means the count follows
         * as an INT object: 0x5f 0x10 0x14 describe an ASCII string of 20 chars.
         */
        public int count(DataInput data, int marker) throws IOException {
            int count = marker & COUNT_MASK;
            if (count == COUNT_MASK && !isFixedLength()) {
                count = readCount(data);
            }
            return count;
        }

        public boolean isFixedLength() {
            return fixedLength;
        }

        /**
         * Types with no count nibble, NULL through FILL plus DATE, return their mask as is; the
         * others OR the length into the low nibble, capped at 15. ARRAY.marker(3) is 0xa3 and
         * ARRAY.marker(40) is 0xaf, leaving writeMarker to append the real count.
         */
        public byte marker(int length) {
            int value = value();
            if (value == this.mask) {
                return (byte) value;
            }
            return (byte) (value | (length < COUNT_MASK ? length : COUNT_MASK));
        }

        public int mask() {
            return mask;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * A mask with a zero high nibble is returned whole; a mask ending in an all-ones nibble
         * returns only its high nibble, INT giving 0x10; any other mask, here DATE, is returned
         * whole.
         */
        public int value() {
            return (this.mask & TYPE_MASK) == 0 ? this.mask : ((this.mask | COUNT_MASK) == this.mask ? (this.mask & TYPE_MASK) : this.mask);
        }

    }
}
