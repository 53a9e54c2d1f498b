package org.apache.http.entity.mime;

import org.apache.http.entity.mime.content.ContentBody;

/**
 * A part of a multipart/related body: its content and the header fields it is sent with.
 */
public class RelatedBodyPart {

	private final ContentBody body;
	private final Header header = new Header();

	/**
	 * @param name the part's Content-ID, without the angle brackets
	 * @param body the part's content
	 */
	public RelatedBodyPart(final String name, final ContentBody body) {
		this.body = body;
		StringBuilder contentType = new StringBuilder(body.getMimeType());
		if (body.getCharset() != null) {
			contentType.append("; charset=").append(body.getCharset());
		}
		header.addField(new MinimalField(MIME.CONTENT_TYPE, contentType.toString()));
		if (body.getTransferEncoding() != null) {
			header.addField(new MinimalField(MIME.CONTENT_TRANSFER_ENC, body.getTransferEncoding()));
		}
		header.addField(new MinimalField("Content-ID", "<" + name + ">"));
	}

	public ContentBody getBody() {
		return body;
	}

	Header getHeader() {
		return header;
	}
}
