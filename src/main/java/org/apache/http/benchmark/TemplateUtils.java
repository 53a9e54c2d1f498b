package org.apache.http.benchmark;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * Classe di utilità per fare il template delle variabili nel body della request.
 * 
 *
 */
public class TemplateUtils {
	
	/**
	 * Template da gestire, indica il template relativo all'id seriale
	 */
	private static final String TEMPLATE_ID_SERIAL = "@ID_SERIAL@";
	/**
	 * Template da gestire, indica il template relativo all'id data
	 */
	private static final String TEMPLATE_ID_DATE = "@ID_DATE@";
	/**
	 * Template da gestire, indica il template relativo alla data
	 */
	private static final String TEMPLATE_DATE = "@DATE@";
	
	/**
	 * Date format per la data dell'id a minuti
	 */
	private static final SimpleDateFormat dateFormatMinute = new SimpleDateFormat("yyyy-MM-dd_HH:mm");
	
	/**
	 * Date format per la data dell'id nel formato a secondi
	 */
	private static final SimpleDateFormat dateFormatSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	/**
	 * Default format delle stringhe numero di riga seriale
	 */
	private static final String SERIAL_FORMAT = "%07d";
	
	
	/**
	 * Contatore delle richieste effettuate fino ad ora
	 */
	private static int countInMinute = 1;
	
	
	
	/**
	 * Data del momento dell'interruzione con il valore dell'ultimo count
	 */
	private static File timestampInMinute = new File(".lastRun");
	
	
	
	/**
	 * Itera il contatore delle richieste eseguite fino ad ora. Il contatore riparte da 1
	 * al caricamento della classe se dall'ultimo salvataggio e' trascorso almeno un minuto.
	 * 
	 * @return contatore hit a minuti
	 */
	public static synchronized int getCountInMinute(){
		// Returns the current value and then advances it; synchronized so that concurrent callers
		// never receive the same serial.
		return countInMinute++;
	}
	
	/**
	 * Persists "millis:count" so that a restart within a minute can continue the same sequence;
	 * the lock is the file object, not the class lock used by getCountInMinute.
	 */
	public static void stopCountInMinute() {
		synchronized (timestampInMinute) {
			FileWriter fw = null;
			BufferedWriter bw = null;
			try {
				fw = new FileWriter(timestampInMinute);
				bw = new BufferedWriter(fw);
				// The saved count is the next value still to be handed out, so reloading it
				// continues the sequence without repeating a number.
				bw.write(""+System.currentTimeMillis()+":"+countInMinute);
			} catch (IOException e) {
				// A failed write is only printed, so the next start will see no file or an older
				// one.
				e.printStackTrace();
			} finally{
				try {
					if(bw!=null)
						bw.close();
					if(fw!=null)
						fw.close();
				} catch (IOException e) {}
			}
		}
	}
	/**
	 * Contatore delle richieste effettuate fino ad ora
	 */
	private static int countAbsolute = 1;
	
	/**
	 * Data del momento dell'interruzione con il valore dell'ultimo count
	 */
	private static File timestampAbsolute = new File(".lastRunAbsolute");
	
	
	
	/**
	 * Itera il contatore delle richieste eseguite fino ad ora.
	 * Il contatore viene salvato solo chiamando stopCountAbsolute.
	 * 
	 * @return contatore hit assoluto
	 */
	public static synchronized int getCountAbsolute(){
		// Returns the value and then increments it; this is the counter used when template is
		// called with idAbsolute set.
		return countAbsolute++;
	}
	
	/**
	 * Same file format as stopCountInMinute, but reloading never checks the timestamp, so the
	 * count carries over across runs regardless of elapsed time.
	 */
	public static void stopCountAbsolute() {
		synchronized (timestampAbsolute) {
			FileWriter fw = null;
			BufferedWriter bw = null;
			try {
				fw = new FileWriter(timestampAbsolute);
				bw = new BufferedWriter(fw);
				bw.write(""+System.currentTimeMillis()+":"+countAbsolute);
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				try {
					if(bw!=null)
						bw.close();
					if(fw!=null)
						fw.close();
				} catch (IOException e) {}
			}
		}
	}
	
	
	
	static{		
		/*Carica l'id in maniera relativa*/
		FileReader fr = null;
		BufferedReader br = null;
		try {
			if(!timestampInMinute.exists()){
				countInMinute = 1;
			}else{
				fr = new FileReader(timestampInMinute);
				br = new BufferedReader(fr);
				String last = br.readLine();
				br.close();
				// The file holds "millis:count"; a missing separator or non-numeric text throws an
				// unchecked exception, which this block does not catch.
				String[] dateId = last.split(":");
				long lastTime = Long.parseLong(dateId[0]);		/*Data dell'ultimo lancio*/
				long nowMillis = System.currentTimeMillis();	/*Data della run corrente*/
				// A gap of 60000 ms or more restarts the count at 1; a shorter gap resumes from
				// the saved count.
				if((nowMillis - lastTime)>=60000){				/*At least one minute since last launch: RESET*/
					countInMinute = 1;
				}else{			/*Less than one minute since last launch: iterate last configuration*/
					countInMinute = Integer.parseInt(dateId[1]);
				}
			}
		} catch (IOException e) {
			e.printStackTrace(System.out);
			// If reading fails, the count starts at a random multiple of 100000 between 100000 and
			// 800000, to make collisions with previously issued serials unlikely.
			countInMinute = (new Random().nextInt(8)+1) * 100000;
		} finally{
			try {
				if(br!=null)
					br.close();
				if(fr!=null)
					fr.close();
			} catch (IOException e) {}
		}
		
		/*Carica l'id in maniera absoluta*/
		FileReader fr1 = null;
		BufferedReader br1 = null;
		try {
			if(!timestampAbsolute.exists()){
				// With no saved file the absolute count starts at 0, whereas the per-minute count
				// starts at 1.
				countAbsolute =	0;
			}else{
				fr1 = new FileReader(timestampAbsolute);
				br1 = new BufferedReader(fr1);
				String last = br1.readLine();
				br1.close();
				String[] dateId = last.split(":");
				// Only the count is used here; the timestamp in dateId[0] is ignored.
				countAbsolute =	Integer.parseInt(dateId[1]);
			}
		} catch (IOException e) {
			e.printStackTrace(System.out);
			countAbsolute =	(new Random().nextInt(8)+1) * 100000;
		} finally{
			try {
				if(br1!=null)
					br1.close();
				if(fr1!=null)
					fr1.close();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * These totals accumulate across calls on the same instance; callers read them after template
	 * returns.
	 */
	long templateReplacedValueLength = 0;
	long templateLength = 0;
	long actualCountCalcolato = -1;

	/**
	 * Fa il templating del contenuto passato su uno stream
	 * 
	 * @param body contenuto da elaborare
	 * @param os stream di destinazione, null per calcolare solo le lunghezze
	 * @param actualCount valore seriale da usare, negativo per calcolarlo
	 * @param idAbsolute true per usare il contatore assoluto
	 */
	public void template(StringBuffer body, OutputStream os, long actualCount, boolean idAbsolute) throws IOException{
		HashMap<String, String> valuesMap = new HashMap<String, String>();
		
		Date now = new Date();
		
		// Text between placeholders is copied unchanged; each '@' starts a key.
		int i = body.indexOf("@");
		int lastIndex = 0;
		while(i>-1){
			if(os!=null){
				os.write(body.substring(lastIndex, i).getBytes());
			}
			i++;
			
			/*Scorre la chiave */
			StringBuffer key = new StringBuffer("@");	/*Placeholder*/
			// A key runs until the next '@', '<', '>' or space, and that terminator is included in
			// the key, so "@ID_SERIAL@" matches exactly while "@foo " keeps its trailing space.
			while(i < body.length() && body.charAt(i) != '@' && body.charAt(i) != '<' && body.charAt(i) != '>' && body.charAt(i) != ' '){
				key.append(body.charAt(i++));
			}
			if(i < body.length() && (body.charAt(i) == '@' || body.charAt(i) == '<'|| body.charAt(i) == '>'|| body.charAt(i) == ' ')){
				key.append(body.charAt(i));
			}
			// Skips the terminator; if the body ended first, lastIndex goes past the end and the
			// final tail copy is skipped.
			i++;
			lastIndex = i;
			int keyEnd = i;
			
			/*Scorre il placeholder*/
			StringBuffer placeHolder = new StringBuffer();
			// An optional "{format}" right after the key overrides the default format; the 2 added
			// to templateLength accounts for the braces.
			if(i < body.length() &&  body.charAt(i) == '{'){
				i++;
				while(i < body.length() && body.charAt(i) != '}'){
					placeHolder.append(body.charAt(i++));	
				}
				i++;
				lastIndex = i;
			}
			
			/*key name*/
			String keyName = key.toString();
			
			templateLength += keyName.length();
			
			if(TEMPLATE_ID_SERIAL.equals(keyName)){
				/*Special template*/
				String format = SERIAL_FORMAT;
				if(placeHolder.length()>0){
					format = placeHolder.toString();
					templateLength += 2 + placeHolder.toString().getBytes().length;
				}
				
				// A negative actualCount takes a new serial only once per instance; a non-negative
				// value is used as given.
				if(actualCount < 0){
					if(actualCountCalcolato < 0){
						if(idAbsolute){
							actualCountCalcolato = getCountAbsolute();
						}else{
							actualCountCalcolato = getCountInMinute();
						}
					}
				}else{
					actualCountCalcolato = actualCount;
				}
				
				// For example, with the default "%07d" and a count of 42, the output is "0000042".
				String value = String.format(format, actualCountCalcolato);
				
				templateReplacedValueLength += value.getBytes().length;
				
				if(os!=null){
					os.write(value.getBytes());
				}
				
			}else if(TEMPLATE_ID_DATE.equals(keyName)){
				/*Special template*/
				SimpleDateFormat sdf = (SimpleDateFormat) dateFormatMinute.clone();
				if(placeHolder.length()>0){
					String format = placeHolder.toString();
					sdf = new SimpleDateFormat(format);
					templateLength += 2 + placeHolder.toString().getBytes().length;
				}
				
				String value = sdf.format(now);
				
				
				templateReplacedValueLength += value.getBytes().length;
				
				if(os!=null){
					os.write(value.getBytes());
				}
				
				
			}else if(TEMPLATE_DATE.equals(keyName)){
				/*Special template*/
				SimpleDateFormat sdf = (SimpleDateFormat) dateFormatSeconds.clone();
				if(placeHolder.length()>0){
					String format = placeHolder.toString();
					sdf = new SimpleDateFormat(format);
					templateLength += 2 + placeHolder.toString().getBytes().length;
				}
				
				String value = sdf.format(now);
				
				
				templateReplacedValueLength += value.getBytes().length;
				
				if(os!=null){
					os.write(value.getBytes());
				}
				
				
			}else{
				// valuesMap is always empty here, so unknown keys are written back unchanged, and any
				// brace block after one is copied on as plain text.
				lastIndex = keyEnd;
				String value = valuesMap.get(keyName);
				
				if(value!=null){
					templateReplacedValueLength += value.getBytes().length;
					
					if(os!=null){
						os.write(value.getBytes());
					}
				}else{
					templateReplacedValueLength += keyName.length();
					if(os!=null){
						os.write(keyName.getBytes());
					}
				}
			}
			
			
			// Characters between the end of a key and the next '@' are written later as part of
			// the next substring copy from lastIndex.
			while(i < body.length() && body.charAt(i) != '@'){
				i++;
			}
			if(i >= body.length()){
				i = -1;
			}
		}
		if(lastIndex < body.length() && os!=null)
			os.write(body.substring(lastIndex, body.length()).getBytes());
		
		// Only a real write clears the serial; a length-only pass (os null) keeps it so the
		// following write uses the same number.
		if(os!=null)
			actualCountCalcolato =-1;
		
	}

}
