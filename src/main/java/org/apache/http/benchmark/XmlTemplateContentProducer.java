/*
 * Writes a template body with placeholders expanded by TemplateUtils, using the absolute serial
 * counter; stop saves that counter to disk.
 */
package org.apache.http.benchmark;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

public class XmlTemplateContentProducer implements ContentProducer {
	
	public XmlTemplateContentProducer(StringBuffer p){
		payload = p;
	}
	
	/**
	 * Static, so each new instance replaces the template for all instances.
	 */
	private static StringBuffer payload = null;
	
	public long getContentLength() {
		try {
			writeTo(null);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		// Output length in bytes is the raw length, minus the placeholder text, plus the text that
		// replaced it.
		return payload.toString().getBytes().length - templateLength + templateReplacedValueLength;
	}
	
	private long templateLength = 0;
	private long templateReplacedValueLength = 0;
	/**
	 * A dry pass with a null stream keeps its serial here, so the next real write reuses it; a
	 * real write sets it back to -1.
	 */
	private long actualCount = -1;
	
	@Override
	public void writeTo(OutputStream os) throws IOException {
		templateLength = 0;
		templateReplacedValueLength = 0;
		TemplateUtils tUtils = new TemplateUtils();
		tUtils.template(payload, os, actualCount, true);
		templateLength = tUtils.templateLength;
		templateReplacedValueLength = tUtils.templateReplacedValueLength;
		actualCount  = tUtils.actualCountCalcolato;
	}
	
	public void stop(){
			TemplateUtils.stopCountAbsolute();
	}

}
