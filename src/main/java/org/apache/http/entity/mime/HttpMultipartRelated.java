package org.apache.http.entity.mime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The body of a multipart/related entity: its parts, in the order added, framed by the boundary.
 */
public class HttpMultipartRelated {

	private static final byte[] CRLF = { '\r', '\n' };
	private static final byte[] DASHES = { '-', '-' };

	private final Charset charset;
	private final HttpMultipartMode mode;
	private final List<RelatedBodyPart> parts = new ArrayList<RelatedBodyPart>();
	private String boundary;

	/**
	 * @param subType the multipart subtype, named by the entity's Content-Type
	 * @param charset the charset of the header text, null for US-ASCII
	 * @param boundary the boundary, null when it is set later by setBoundary
	 * @param mode the mode; BROWSER_COMPATIBLE writes only Content-Type and Content-ID
	 */
	public HttpMultipartRelated(final String subType, final Charset charset, final String boundary, final HttpMultipartMode mode) {
		this.charset = charset != null ? charset : MIME.DEFAULT_CHARSET;
		this.boundary = boundary;
		this.mode = mode;
	}

	public void setBoundary(final String boundary) {
		this.boundary = boundary;
	}

	public void addBodyPart(final RelatedBodyPart part) {
		parts.add(part);
	}

	public List<RelatedBodyPart> getBodyParts() {
		return parts;
	}

	public void writeTo(final OutputStream out) throws IOException {
		doWriteTo(out, true);
	}

	/**
	 * @return the bytes that writeTo writes, or -1 when a part's length is unknown
	 */
	public long getTotalLength() {
		long contentLength = 0;
		for (RelatedBodyPart part : parts) {
			long length = part.getBody().getContentLength();
			if (length < 0) {
				return -1;
			}
			contentLength += length;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			doWriteTo(out, false);
		} catch (IOException e) {
			// a ByteArrayOutputStream does not fail
			return -1;
		}
		return out.size() + contentLength;
	}

	private void doWriteTo(final OutputStream out, final boolean writeContent) throws IOException {
		byte[] delimiter = boundary.getBytes(charset);
		for (RelatedBodyPart part : parts) {
			out.write(DASHES);
			out.write(delimiter);
			out.write(CRLF);
			for (MinimalField field : part.getHeader()) {
				if (mode == HttpMultipartMode.BROWSER_COMPATIBLE && MIME.CONTENT_TRANSFER_ENC.equals(field.getName())) {
					continue;
				}
				out.write((field.getName() + ": " + field.getBody()).getBytes(charset));
				out.write(CRLF);
			}
			out.write(CRLF);
			if (writeContent) {
				part.getBody().writeTo(out);
			}
			out.write(CRLF);
		}
		out.write(DASHES);
		out.write(delimiter);
		out.write(DASHES);
		out.write(CRLF);
	}
}
