/*
 * Checks that the benchmark producers fill their placeholders and write exactly as many bytes as
 * they report beforehand. Each test asks for the length first and then writes into a byte buffer.
 * The envelope test reads the static counters of TemplateUtils before the length pass, so its
 * expectations depend on that order.
 */
package org.apache.http.benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ContentProducersTest {

	@Test
	public void xmlEntityTemplateSendsTheFilledPayload() throws Exception {
		XmlTemplateContentProducer producer = new XmlTemplateContentProducer(new StringBuffer("<m id=\"@ID_SERIAL@\" at=\"@DATE@\"/>"));
		XMLEntityTemplate entity = new XMLEntityTemplate(producer, "text/xml; charset=UTF-8");
		assertEquals("text/xml; charset=UTF-8", entity.getContentType().getValue());
		long length = producer.getContentLength();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		assertEquals(length, out.size());
		assertTrue(out.toString(), out.toString().matches("<m id=\"\\d{7}\" at=\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\"/>"));
	}

	@Test
	public void lengthCountsTheBytesOfNonAsciiText() throws Exception {
		// The è and ° are non-ASCII, so their byte count can differ from their char count; equal
		// lengths show the length is taken in bytes.
		XmlTemplateContentProducer producer = new XmlTemplateContentProducer(new StringBuffer("<m>caffè @ID_SERIAL@{n°%d}</m>"));
		long length = producer.getContentLength();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		producer.writeTo(out);
		assertEquals(length, out.size());
	}

	@Test
	public void envelopeTakesThePerMinuteSerial() throws Exception {
		BustaContentProducer producer = new BustaContentProducer(new StringBuffer("<e>@ID_SERIAL@{%d}</e>"));
		// Read before getContentLength, because that pass draws the next serial.
		int serial = TemplateUtils.getCountInMinute() + 1;
		int absolute = TemplateUtils.getCountAbsolute() + 1;
		long length = producer.getContentLength();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		producer.writeTo(out);
		assertEquals("<e>" + serial + "</e>", out.toString());
		assertEquals(length, out.size());
		// The absolute counter moves by one over both passes, since writeTo reuses the serial the
		// length pass drew.
		assertEquals(absolute, TemplateUtils.getCountAbsolute());
	}
}
