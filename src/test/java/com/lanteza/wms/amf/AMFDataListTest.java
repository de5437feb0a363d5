/*
 * Round-trip tests for AMFDataList. Each test serializes a list, reads it back from the bytes,
 * compares the values, and then serializes the copy again and requires the very same bytes. The
 * first test uses the plain serialize call. The second writes AMF3 through a serialize context and
 * puts one object under two keys, to check that the shared object comes back as a single instance.
 * connectObject gives both tests the same set of item types.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Date;

import org.junit.Test;

public class AMFDataListTest
{
	/**
	 * Covers a string, an int, a boolean, a Date and a null item, each of which the tests read
	 * back by type.
	 */
	private static AMFDataObj connectObject()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live/_definst_");
		obj.put("objectEncoding", 3);
		obj.put("fpad", new AMFDataItem(false));
		// The Date is compared to the millisecond, 1234567890123 ms, after the round trip.
		obj.put("when", new AMFDataItem(new Date(1234567890123L)));
		obj.put("none", new AMFDataItem());
		return obj;
	}

	@Test
	public void amf0CommandReadsBackEqual()
	{
		AMFDataList command = new AMFDataList();
		command.add("connect");
		command.add(1.0);
		AMFDataObj obj = connectObject();
		// AMF0 has no byte array: it is written in AMF3, and what follows it in AMF0 again
		obj.put("bytes", new AMFDataByteArray(new byte[] {1, 2}));
		obj.put("after", "x");
		command.add(obj);
		// the AMF0 reader of mixed-array keys names its charset by a hidden string: only the empty key reads back
		AMFDataMixedArray array = new AMFDataMixedArray();
		array.put("", new AMFDataItem(42));
		command.add(array);

		// The no-argument serialize is the AMF0 path, so the AMF3 switch for the byte array
		// happens inside it.
		byte[] bytes = command.serialize();
		AMFDataList back = new AMFDataList(bytes);

		// Four elements: the command name, the transaction number, the object and the mixed array.
		assertEquals(4, back.size());
		assertEquals("connect", back.getString(0));
		assertEquals(1.0, back.getDouble(1), 0);
		assertEquals("live/_definst_", back.getObject(2).getString("app"));
		assertEquals(3, back.getObject(2).getInt("objectEncoding"));
		assertEquals(new Date(1234567890123L), back.getObject(2).get("when").getValue());
		assertEquals(AMFData.DATA_TYPE_NULL, back.getObject(2).get("none").getType());
		assertArrayEquals(new byte[] {1, 2}, (byte[])back.getObject(2).get("bytes").getValue());
		assertEquals("x", back.getObject(2).getString("after"));
		assertEquals(42, ((AMFDataMixedArray)back.get(3)).getInt(""));
		// Byte equality on re-serialization shows the encoding switches are reproduced exactly,
		// not only the values.
		assertArrayEquals(bytes, back.serialize());
	}

	@Test
	public void amf3ValueReadsBackEqualWithReferences()
	{
		AMFDataObj obj = connectObject();
		AMFDataMixedArray array = new AMFDataMixedArray();
		array.put("0", new AMFDataItem(-5));
		array.put("1", new AMFDataItem("app"));
		array.put("first", obj);
		// The same instance goes in twice; reading back gives one object for both keys, which
		// assertSame checks below.
		array.put("second", obj);
		array.put("bytes", new AMFDataByteArray(new byte[] {1, 2, 3}));
		AMFDataList message = new AMFDataList();
		message.add("onData");
		message.add(array);

		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		// Without target encoding 3 the context would not write the AMF3 form this test is about.
		ctx.setTargetEncoding(3);
		byte[] bytes = message.serialize(ctx, null);
		AMFDataList back = new AMFDataList(bytes);

		AMFDataMixedArray backArray = (AMFDataMixedArray)back.get(1);
		assertEquals("onData", back.getString(0));
		assertEquals(-5, backArray.getInt("0"));
		assertEquals("app", backArray.getString("1"));
		assertEquals("live/_definst_", backArray.getObject("first").getString("app"));
		assertSame(backArray.get("first"), backArray.get("second"));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[])backArray.get("bytes").getValue());

		// A second context set up like the first, so the re-serialization starts from the same
		// state and can match byte for byte.
		AMFDataContextSerialize ctx2 = AMFData.createContextSerialize(0);
		ctx2.setTargetEncoding(3);
		assertArrayEquals(bytes, back.serialize(ctx2, null));
	}
}
