package org.apache.http.benchmark;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentProducer;

/**
 * Writes the templated envelope; its @ID_SERIAL@ takes the per-minute count.
 */
public class BustaContentProducer implements ContentProducer {
	
	public BustaContentProducer(StringBuffer b){
		busta = b;
	}
	
	private final StringBuffer busta;
	
	public long getContentLength() {
		try {
			// A pass with no stream measures the lengths and draws the serial the next writeTo uses.
			writeTo(null);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return busta.toString().getBytes().length - templateLength + templateReplacedValueLength;
	}
	
	private long templateLength = 0;
	private long templateReplacedValueLength = 0;
	private long actualCount = -1;
	
	@Override
	public void writeTo(OutputStream os) throws IOException {
		TemplateUtils tUtils = new TemplateUtils();
		tUtils.template(busta, os, actualCount, false);
		templateLength = tUtils.templateLength;
		templateReplacedValueLength = tUtils.templateReplacedValueLength;
		actualCount = tUtils.actualCountCalcolato;
	}
	
	public void stop(){
		TemplateUtils.stopCountInMinute();
	}

}
