package org.apache.http.entity.mime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.message.BasicHeader;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.field.Fields;
import org.apache.james.mime4j.message.HeaderImpl;
import org.apache.james.mime4j.message.MessageImpl;

/**
 * A multipart/related entity consisting of a root part and an arbitrary number of further parts.
 * 
 */
public class MultipartRelatedEntity implements HttpEntity {

	/**
	 * The characters a randomly generated boundary is drawn from.
	 */
	private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	private final Message message;
	private final HttpMultipartRelated multipart;

	private final org.apache.http.Header contentType;
	private long length;
	private volatile boolean dirty;

	/**
	 * Creates an instance using the specified (and required) root part and the default mode: {@link HttpMultipartMode#STRICT}.
	 * 
	 * @param rootPart
	 *            the root part
	 */
	public MultipartRelatedEntity(ContentBody rootPart) {
		this(rootPart, null, HttpMultipartMode.STRICT);
	}

	/**
	 * Creates an instance using the specified (and required) root part and the default mode: {@link HttpMultipartMode#STRICT}.
	 * 
	 * @param rootPart
	 *            the root part
	 * @param boundary
	 *            the boundary string
	 */
	public MultipartRelatedEntity(ContentBody rootPart, String boundary) {
		this(rootPart, boundary, HttpMultipartMode.STRICT);
	}

	/**
	 * Creates an instance using the specified root part and mode.
	 * 
	 * @param rootPart
	 *            the root part
	 * @param boundary
	 *            the boundary string, null for a random one
	 * @param mode
	 *            the mode, null for the default: {@link HttpMultipartMode#STRICT}.
	 */
	public MultipartRelatedEntity(ContentBody rootPart, String boundary, HttpMultipartMode mode) {
		super();

		if (mode == null) {
			mode = HttpMultipartMode.STRICT;
		}

		// The multipart has to exist before generateContentType runs, because that method sets the
		// boundary and adds the root part to it.
		this.multipart = new HttpMultipartRelated("related", null, boundary, mode);
		this.contentType = new BasicHeader("Content-Type", generateContentType(boundary, rootPart));
		this.dirty = true;

		this.message = new MessageImpl();
		HeaderImpl header = new HeaderImpl();
		message.setHeader(header);
		message.getHeader().addField(Fields.contentType(contentType.getValue()));
	}

	public void addPart(final String name, final ContentBody contentBody) {
		this.multipart.addBodyPart(new RelatedBodyPart(name, contentBody));
		this.dirty = true;
	}

	protected String generateContentType(final String boundary, final ContentBody rootpart) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("multipart/related; boundary=\"");
		if (boundary != null) {
			buffer.append(boundary);
		} else {
			final Random rand = new Random();
			// nextInt(11) returns 0 to 10, so the boundary length is 30 to 40.
			final int count = rand.nextInt(11) + 30; // a random size from 30 to 40
			final int startBoundary = buffer.length();
			for (int i = 0; i < count; i++) {
				buffer.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
			}
			// A random boundary is also given to the multipart, so the header and the body use the
			// same one.
			multipart.setBoundary(buffer.substring(startBoundary, startBoundary + count));
		}

		RelatedBodyPart rootBodyPart = new RelatedBodyPart("root", rootpart);
		// The root part is always added first, ahead of any addPart calls.
		multipart.addBodyPart(rootBodyPart);

		buffer.append("\"; type=\"");
		String content = rootpart.getMimeType();
		// Parameters are dropped from the type parameter; for example, "text/xml; charset=UTF-8"
		// becomes "text/xml".
		if (content.contains(";")) {
			String[] segments = content.split(";");
			if (segments.length > 0) {
				content = segments[0];
			}
		}
		buffer.append(content);
		buffer.append('"');

		return buffer.toString();
	}

	@Override
	public void consumeContent() throws IOException {
		if (isStreaming()) {
			throw new UnsupportedOperationException("Streaming entity does not implement #consumeContent()");
		}
	}

	@Override
	public InputStream getContent() throws IOException, IllegalStateException {
		// Buffers the whole body in memory on every call.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		writeTo(bout);
		bout.flush();
		bout.close();
		return new ByteArrayInputStream(bout.toByteArray());
	}

	@Override
	public org.apache.http.Header getContentEncoding() {
		return null;
	}

	@Override
	public long getContentLength() {
		// The length is cached until addPart or setDirty marks it stale.
		if (this.dirty) {
			this.length = this.multipart.getTotalLength();
			this.dirty = false;
		}
		return this.length;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	@Override
	public org.apache.http.Header getContentType() {
		return this.contentType;
	}

	@Override
	public boolean isChunked() {
		// If any part has an unknown length (negative), the entity is neither repeatable nor of
		// known length, so it is sent chunked.
		return !isRepeatable();
	}

	@Override
	public boolean isRepeatable() {
		List<RelatedBodyPart> parts = this.multipart.getBodyParts();
		for (Iterator<RelatedBodyPart> it = parts.iterator(); it.hasNext();) {
			RelatedBodyPart part = it.next();
			ContentBody body = part.getBody();
			if (body.getContentLength() < 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isStreaming() {
		return !isRepeatable();
	}

	/**
	 * Writes the entity content out to the output stream.
	 * 
	 * @param outstream
	 *            the output stream to write entity content to
	 */
	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		this.multipart.writeTo(outstream);
	}

}
