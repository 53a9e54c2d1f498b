/*
 * Wraps a ContentProducer as a multipart body part, taking its content type from a MIME string
 * parsed at construction. writeTo streams the producer's bytes straight to the caller's stream,
 * while the length is read from the producer only when it is one of two benchmark producer types.
 * Filename, charset and transfer encoding are all reported as null.
 */
package org.apache.http.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.benchmark.BustaContentProducer;
import org.apache.http.benchmark.XmlTemplateContentProducer;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.ContentType;

public class FileBodyTemplate extends AbstractContentBody {

	/**
	 * Supplies the body bytes and, for the two supported types, the content length.
	 */
	private final ContentProducer contentproducer;

	public FileBodyTemplate(final ContentProducer cp, final String mimetype) {
		super(ContentType.parse(mimetype));
		this.contentproducer = cp;
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		// Output is exactly what the producer writes; this method neither flushes nor closes the
		// stream.
		this.contentproducer.writeTo(out);
		
	}

	@Override
	public String getFilename() {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.http.entity.mime.content.ContentBody#getCharset()
	 */
	@Override
	public String getCharset() {
	    return null;
	}

	/* (non-Javadoc)
	 * @see org.apache.http.entity.mime.content.ContentBody#getTransferEncoding()
	 */
	@Override
	public String getTransferEncoding() {
	    return null;
	}
	
	/* (non-Javadoc)
	 * @see org.apache.http.entity.mime.content.ContentBody#getContentLength()
	 */
	@Override
	public long getContentLength() {
	    // The length comes only from these two producer types; any other producer throws.
	    if (this.contentproducer instanceof BustaContentProducer) {
	        BustaContentProducer cp = (BustaContentProducer) this.contentproducer;
	        return cp.getContentLength();
	     } else if (this.contentproducer instanceof XmlTemplateContentProducer) {
	        XmlTemplateContentProducer cp = (XmlTemplateContentProducer) this.contentproducer;
	        return cp.getContentLength();
	     } else {
	        throw new RuntimeException("ContentProducerType [" + this.contentproducer.getClass().getName() + "] not supported");
	     }
	}
}
