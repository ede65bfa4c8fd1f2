/*
 * Writes primitive values and strings to an output stream in little-endian order, reusing one
 * 4-byte scratch buffer for every multi-byte value.
 */
package melvato.garmin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GarminWriter {
	protected ByteBuffer buffer = ByteBuffer.allocate(4);
	protected OutputStream out;
	
	GarminWriter(OutputStream out) {
		this.out = out;
		buffer.order(ByteOrder.LITTLE_ENDIAN);		
	}
	
	void writeByte(byte value) throws IOException {
		out.write(value);
	}

	void writeBytes(byte[] buf) throws IOException {
		out.write(buf);
	}

	void writeShort(short value) throws IOException {
		// The absolute put at index 0 overwrites the scratch bytes in place, and only the first
		// two are sent, so 0x1234 goes out as 34 12.
		buffer.putShort(0, value);
		out.write(buffer.array(), 0, 2);
	}
	
	void writeInt(int value) throws IOException {
		buffer.putInt(0, value);
		out.write(buffer.array(), 0, 4);
	}
	
	void writeFloat(float value) throws IOException {
		buffer.putFloat(0, value);
		out.write(buffer.array(), 0, 4);
	}
	
	void writeString(String value) throws IOException {
		// Null and empty strings both produce only the terminating zero byte.
		if (value != null && !value.isEmpty())
			out.write(value.getBytes("Cp1251"));
		out.write(0);
	}
}
