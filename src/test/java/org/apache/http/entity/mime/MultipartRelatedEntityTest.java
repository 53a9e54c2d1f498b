/*
 * Tests that the root part comes first with Content-ID root and added parts follow, that the
 * Content-Type names the boundary and the root's type, and that the length reported beforehand
 * equals the bytes written. Other tests cover a generated boundary, browser-compatible headers, a
 * part of unknown length and a body whose producer has no length.
 */
package org.apache.http.entity.mime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Scanner;

import org.apache.http.benchmark.XmlTemplateContentProducer;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBodyTemplate;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;

public class MultipartRelatedEntityTest {

	private static FileBodyTemplate root() {
		return new FileBodyTemplate(new XmlTemplateContentProducer(new StringBuffer("<r>@ID_SERIAL@</r>")), "text/xml");
	}

	private static String write(MultipartRelatedEntity entity) throws Exception {
		// getTotalLength in HttpMultipartRelated adds the parts' lengths to the framing written
		// without content, so it must match what writeTo produces.
		long length = entity.getContentLength();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		assertEquals(length, out.size());
		return out.toString("US-ASCII");
	}

	@Test
	public void rootFirstThenAddedParts() throws Exception {
		MultipartRelatedEntity entity = new MultipartRelatedEntity(root(), "BOUNDARY");
		entity.addPart("note", new StringBody("hello", ContentType.TEXT_PLAIN));
		assertEquals("multipart/related; boundary=\"BOUNDARY\"; type=\"text/xml\"", entity.getContentType().getValue());
		// A regex, so the root's serial may be any seven digits. Only the StringBody part gets
		// Content-Transfer-Encoding, because RelatedBodyPart adds it just for a non-null transfer
		// encoding.
		String expected = "--BOUNDARY\r\nContent-Type: text/xml\r\nContent-ID: <root>\r\n\r\n<r>\\d{7}</r>\r\n"
				+ "--BOUNDARY\r\nContent-Type: text/plain; charset=ISO-8859-1\r\nContent-Transfer-Encoding: 8bit\r\n"
				+ "Content-ID: <note>\r\n\r\nhello\r\n--BOUNDARY--\r\n";
		assertTrue(write(entity).matches(expected));
		try (Scanner content = new Scanner(entity.getContent(), "US-ASCII")) {
			// The \A delimiter reads the whole stream as one token, so getContent must yield the
			// same body.
			assertTrue(content.useDelimiter("\\A").next().matches(expected));
		}
	}

	@Test
	public void randomBoundaryInHeaderAndBodyAndBrowserCompatibleHeaders() throws Exception {
		MultipartRelatedEntity entity = new MultipartRelatedEntity(root(), null, HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart("note", new StringBody("hello", ContentType.TEXT_PLAIN));
		String header = entity.getContentType().getValue();
		// The boundary sits between the first quote and the first quote followed by a semicolon.
		String boundary = header.substring(header.indexOf('"') + 1, header.indexOf("\";"));
		assertTrue(boundary, boundary.length() >= 30 && boundary.length() <= 40);
		String body = write(entity);
		assertTrue(body.startsWith("--" + boundary + "\r\n"));
		assertTrue(body.endsWith("\r\n--" + boundary + "--\r\n"));
		// In BROWSER_COMPATIBLE mode doWriteTo skips that header field.
		assertFalse(body.contains("Content-Transfer-Encoding"));
	}

	@Test
	public void partOfUnknownLengthMakesTheEntityStreaming() throws Exception {
		MultipartRelatedEntity entity = new MultipartRelatedEntity(root(), "B");
		entity.addPart("data", new InputStreamBody(new ByteArrayInputStream(new byte[3]), "data"));
		// getTotalLength returns -1 at the first part with a negative length, as this
		// InputStreamBody reports.
		assertEquals(-1, entity.getContentLength());
		assertTrue(entity.isChunked());
		assertTrue(entity.isStreaming());
		try {
			entity.consumeContent();
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void unknownProducerHasNoLength() {
		// The lambda producer is expected to make the length request throw.
		FileBodyTemplate body = new FileBodyTemplate(out -> out.write(1), "text/plain");
		try {
			body.getContentLength();
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("] not supported"));
		}
	}
}
