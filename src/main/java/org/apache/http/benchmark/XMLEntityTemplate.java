/*
 * Wraps a content producer as an HTTP entity whose Content-Type is set from the given MIME type.
 */
package org.apache.http.benchmark;

import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;

public class XMLEntityTemplate extends EntityTemplate {
	String mimetype;
	public XMLEntityTemplate(ContentProducer cp, String mimetype) {
		super(cp);
		this.mimetype = mimetype;
		setContentType(this.mimetype);
	}
}
