package org.apache.http.benchmark;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartRelatedEntity;
import org.apache.http.entity.mime.content.FileBodyTemplate;

/**
 * Prints the headers and the body of the entity built from the files given:
 * a templated XML body, or a multipart/related body with the envelope as its root.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		if (args.length != 2 && args.length != 4) {
			System.err.println("usage: Example PAYLOAD MIME [ENVELOPE MIME]");
			System.exit(1);
		}
		XmlTemplateContentProducer payload = new XmlTemplateContentProducer(read(args[0]));
		BustaContentProducer busta = null;
		HttpEntity entity;
		if (args.length == 2) {
			entity = new XMLEntityTemplate(payload, args[1]);
		} else {
			busta = new BustaContentProducer(read(args[2]));
			MultipartRelatedEntity multipart = new MultipartRelatedEntity(new FileBodyTemplate(busta, args[3]));
			multipart.addPart("payload", new FileBodyTemplate(payload, args[1]));
			entity = multipart;
		}
		System.out.println(entity.getContentType());
		if (entity.getContentLength() >= 0) {
			System.out.println("Content-Length: " + entity.getContentLength());
		}
		System.out.println();
		entity.writeTo(System.out);
		System.out.flush();
		// Saves the counters so that the next run goes on with them
		payload.stop();
		if (busta != null) {
			busta.stop();
		}
	}

	private static StringBuffer read(String file) throws Exception {
		return new StringBuffer(new String(Files.readAllBytes(Paths.get(file))));
	}
}
