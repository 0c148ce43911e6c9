/*
 * Posts form parameters to a URL with Apache Commons HttpClient and turns the '&'-separated
 * "name=value" reply into string fields read through getters. Each public call builds a
 * PostMethod, executes it, reads the body, releases the connection and hands the body text to
 * ParsingReturnData, then returns the reply's "nRc" value as an int. Transport failures return -3
 * or -4 with ErrorMsg set, and a reply that does not start with "nRc" gives -5. Fields live on the
 * instance and only ReturnValue is reset per parse, so getters read after a call may still show
 * values from an earlier reply.
 */
package ecom.sec;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.methods.PostMethod;

public class mwServerHTTP {
	
	/**
	 * Raw "nRc" text from the last reply, or "-5" when the reply was malformed; the public calls
	 * convert it with Integer.parseInt.
	 */
	private String ReturnValue=null;
	/**
	 * Set by the parser from an "ErrorMsg" pair or by the call methods on transport failure, and
	 * never cleared, so a success can leave an older message here.
	 */
	private String ErrorMsg=null;
	
	/**
	 * Each VerifySign field is filled only by a reply pair of the same name and stays null, or
	 * keeps its previous value, when the reply omits it.
	 */
	private String VerifySignOutData=null;
	private String VerifySignSignerSubjectDN=null;
	private String VerifySignSignerRFC822=null;
	private String VerifySignSignerCert=null;
	private String VerifySignSignerCertHash=null;
	private String VerifySignSignerIssuerDN=null;
	private String VerifySignSignerSerial=null;
	private String VerifySignSignerHexSerial=null;
	private String VerifySignSignerValidFromDate=null;
	private String VerifySignSignerValidToDate=null;
	private String VerifySignSignerMoicaSDA=null;
	private String VerifySignSignerMoicaCN=null;
	
	/**
	 * Filled from the reply's "Account" and "Account2" pairs; UploadCertificate's parameters of
	 * the same names shadow these fields inside that method.
	 */
	private String Account=null;
	private String Account2=null;
	
	/**
	 * Each getter returns null until a reply carrying that name has been parsed.
	 */
	public String getReturnValue(){
		return this.ReturnValue;
	}
	
	public String getErrorMsg(){
		return this.ErrorMsg;
	}
	
	public String getVerifySignOutData(){
		return this.VerifySignOutData;
	}
	
	public String getVerifySignSignerSubjectDN(){
		return this.VerifySignSignerSubjectDN;
	}
	
	public String getVerifySignSignerRFC822(){
		return this.VerifySignSignerRFC822;
	}
	
	public String getVerifySignSignerCert(){
		return this.VerifySignSignerCert;
	}
	
	public String getVerifySignSignerCertHash(){
		return this.VerifySignSignerCertHash;
	}
	
	public String getVerifySignSignerIssuerDN(){
		return this.VerifySignSignerIssuerDN;
	}
	
	public String getVerifySignSignerSerial(){
		return this.VerifySignSignerSerial;
	}
	
	public String getVerifySignSignerHexSerial(){
		return this.VerifySignSignerHexSerial;
	}
	
	public String getVerifySignSignerValidFromDate(){
		return this.VerifySignSignerValidFromDate;
	}
	
	public String getVerifySignSignerValidToDate(){
		return this.VerifySignSignerValidToDate;
	}
	
	public String getVerifySignSignerMoicaCN(){
		return this.VerifySignSignerMoicaCN;
	}
	public String getVerifySignSignerMoicaSDA(){
		return this.VerifySignSignerMoicaSDA;
	}
	
	
	public String getAccount(){
		return this.Account;
	}
	
	public String getAccount2(){
		return this.Account2;
	}
	
	/**
	 * Counts '%' first to size the output, since each three-character "%XX" becomes one byte; for
	 * "a%41+b" (length 6, one '%') the array has 4 bytes: 'a', 0x41, ' ', 'b'. Plain characters
	 * are cast to byte, keeping only their low 8 bits, and the bytes are read back with the
	 * platform default charset.
	 */
	public String URLDecode(String str) {
        int ix = 0;
        int ox = 0;
        int PercentCount=0;
        
        int strlen=str.length();
        for(int i=0;i<strlen;i++){
        	if(str.charAt(i)=='%') PercentCount++;
        }
        
        // Each "%XX" sequence shrinks to a single byte
        byte[] newbytes = new byte[str.length()-PercentCount*2];
        // ix walks the input and ox the output; the loop stops when the output array is full, not
        // when the input runs out.
        for (ix = 0, ox = 0; ox < newbytes.length; ox++, ix++) {
        	if(str.charAt(ix)!='%'){
        		if(str.charAt(ix)=='+')
        			newbytes[ox] = (byte) ' ';	//turn '+' to ' '
        		else
        			newbytes[ox] = (byte) str.charAt(ix);
        	} else {
        		// Reads the two hex digits after '%'; ix+=2 skips them and the loop's ix++ moves
        		// past the second.
        		newbytes[ox]=(byte)Integer.parseInt(str.substring(ix+1, ix+3),16);
        		ix+=2;
        	}
        }
    
        // Return a new String object constructed with this byte array
        return (new String(newbytes));
    }
    
    
    
	/**
	 * Reads "name=value" pairs joined by '&'. Only values are URL-decoded, and unknown names are
	 * ignored. Only ReturnValue is cleared here; other fields set by an earlier call on this
	 * instance stay.
	 */
	private void ParsingReturnData(String OutputString){
		StringTokenizer st = null;
		String tmpStr = null;
		String ParaName=null;
		String ParaValue=null;
		ReturnValue=null;
		st = new StringTokenizer(OutputString,"&");
		
		while (st.hasMoreElements ()) {
			tmpStr = (String) st.nextElement();
			// StringTokenizer skips empty tokens, so "=x" yields name "x" with an empty value, and
			// "a=b=c" keeps only "b" as the value.
			StringTokenizer st_tmp = new StringTokenizer(tmpStr, "=");
			
			ParaName = "";
			
			while (st_tmp.hasMoreElements ()) {
				ParaName = (String) st_tmp.nextElement();
				break;
			}
			
			ParaValue = "";
			while (st_tmp.hasMoreElements ()) {
				ParaValue = (String) st_tmp.nextElement();
				// Decoding after splitting lets encoded '&' or '=' (%26, %3D) inside a value
				// survive the tokenizers.
				ParaValue = URLDecode(ParaValue);
				break;
			}
			
			// Only "nRc" sets ReturnValue; names that match no branch are read and dropped.
			if ( ParaName.equals("nRc") ) {
				ReturnValue=ParaValue;	
			} else if (ParaName.equals("ErrorMsg")) {
				ErrorMsg=ParaValue;
			} else if (ParaName.equals("VerifySignOutData")) {
				VerifySignOutData=ParaValue;
			} else if (ParaName.equals("VerifySignSignerSubjectDN")) {
				VerifySignSignerSubjectDN=ParaValue;
			} else if (ParaName.equals("VerifySignSignerRFC822")) {
				VerifySignSignerRFC822=ParaValue;
			} else if (ParaName.equals("VerifySignSignerCert")) {
				VerifySignSignerCert=ParaValue;
			} else if (ParaName.equals("VerifySignSignerCertHash")) {
				VerifySignSignerCertHash=ParaValue;
			} else if (ParaName.equals("VerifySignSignerIssuerDN")) {
				VerifySignSignerIssuerDN=ParaValue;
			} else if (ParaName.equals("VerifySignSignerSerial")) {
				VerifySignSignerSerial=ParaValue;
			} else if (ParaName.equals("VerifySignSignerHexSerial")) {
				VerifySignSignerHexSerial=ParaValue;
			} else if (ParaName.equals("VerifySignSignerValidFromDate")) {
				VerifySignSignerValidFromDate=ParaValue;
			} else if (ParaName.equals("VerifySignSignerValidToDate")) {
				VerifySignSignerValidToDate=ParaValue;
			} else if (ParaName.equals("VerifySignSignerMoicaSDA")) {
				VerifySignSignerMoicaSDA=ParaValue;
			} else if (ParaName.equals("VerifySignSignerMoicaCN")) {
				VerifySignSignerMoicaCN=ParaValue;
			} else if (ParaName.equals("Account")) {
				Account=ParaValue;
			} else if (ParaName.equals("Account2")) {
				Account2=ParaValue;
			}
			
			// Once the first pair is read without ReturnValue being set, it reports -5 and stops.
			// So "nRc" has to come first in every reply.
			if (null == ReturnValue) {
				ReturnValue="-5";
				ErrorMsg="HTTP\u56de\u8986\u8cc7\u6599\u683c\u5f0f\u932f\u8aa4";
				break;
			}
			
		} // end of while
		
		// An empty reply has no pair at all.
		if (null == ReturnValue) {
			ReturnValue="-5";
			ErrorMsg="HTTP\u56de\u8986\u8cc7\u6599\u683c\u5f0f\u932f\u8aa4";
		}
	}
	
	/**
	 * Encodes strIn in the named charset, or the platform default, and writes each byte as two
	 * uppercase hex digits, high nibble first: byte 0xC3 becomes "C3".
	 */
	private String StringToHex(String strIn , String StringCodeName){
		int i;
		String strOut="";
		byte[] b = null;

		try {
			if ("" != StringCodeName) {
				b = strIn.getBytes(StringCodeName);
			} else {
				b = strIn.getBytes();
			}
		} catch (Exception e) {
			
		}

		// The capacity is only a starting size; the buffer grows to two characters per byte.
		StringBuffer sb = new StringBuffer(b.length);
		
		for (i=0; i<b.length; i++) {
			// The & 0xf after the shift drops the sign-extension bits that a negative byte brings.
			sb.append(Character.toUpperCase(Character.forDigit(((b[i] >> 4) & 0xf), 16)));
			sb.append(Character.toUpperCase(Character.forDigit((b[i] & 0xf), 16)));
			
		}
		
		strOut = sb.toString();

		return strOut;
	}
	
	/**
	 * Sends AToBCipher, ClientIPAddress and AppName as Big5 bytes in hex under "HexAppName".
	 * Returns nRc as an int, -3 or -4 on transport failure, or -5 for a malformed reply; the HTTP
	 * status is not inspected, so any body whose first pair is not nRc gives -5.
	 */
	public int VerifySign(String url,String AToBCipher,String AppName,String ClientIPAddress) {
		System.out.println("run logging via HttpClient:");
		HttpClient httpclient = new HttpClient();
		int statusCode = -1;
		int AuthenticTryCount = 0;
		byte[] responseBody = null;
		
		// Create a method instance.
		PostMethod method = new PostMethod(url);
		method.addParameter("AToBCipher",AToBCipher);
		method.addParameter("HexAppName",StringToHex(AppName,"Big5"));
		method.addParameter("ClientIPAddress",ClientIPAddress);

		// Execute the method.
		statusCode = -1;
		// executeMethod returns an HTTP status, which is never -1, so the loop ends after the
		// first call that returns; either exception leaves the method at once.
		while (statusCode == -1 && AuthenticTryCount<3) {
			try {
				statusCode = httpclient.executeMethod(method);	
			} catch (HttpRecoverableException e) {  
				System.err.println(  "A recoverable exception occurred, retrying." + e.getMessage());  
				ErrorMsg="HTTP\u5617\u8a66\u518d\u6b21\u9001\u51fa\u8cc7\u6599";
				// -3 marks a recoverable HttpClient exception; other I/O failures give -4 with the
				// url appended to ErrorMsg.
				return -3;
			} catch (IOException e) {
				// Process other failures.
				System.err.println("Failed to download file.");
				e.printStackTrace();
				ErrorMsg="HTTP\u9023\u7dda\u5931\u6557:"+url;
				return -4;
    		}
		}
 
		// Read the response body.
		responseBody = method.getResponseBody();
		// Release the connection.
		method.releaseConnection();
		
		// The body was already copied into bytes, so releasing the connection first does not lose
		// it; the bytes are decoded with the platform default charset.
		ParsingReturnData(new String(responseBody));
		
		// Throws NumberFormatException if nRc is not an integer.
		return Integer.parseInt(ReturnValue);
		
	}

	/**
	 * Same exchange as the other overload, but AppName is sent as given under "AppName", plus
	 * "flag"; a null flag goes through String.valueOf(Object) and is sent as the text "null".
	 */
	public int VerifySign(String url,String AToBCipher,String AppName,String ClientIPAddress,Integer flag) {
		System.out.println("run logging via HttpClient:");
		HttpClient httpclient = new HttpClient();
		int statusCode = -1;
		int AuthenticTryCount = 0;
		byte[] responseBody = null;
		
		// Create a method instance.
		PostMethod method = new PostMethod(url);
		method.addParameter("AToBCipher",AToBCipher);
		method.addParameter("AppName",AppName);
		method.addParameter("ClientIPAddress",ClientIPAddress);
		method.addParameter("flag",String.valueOf(flag));

		// Execute the method.
		statusCode = -1;
		while (statusCode == -1 && AuthenticTryCount<3) {
			try {
				statusCode = httpclient.executeMethod(method);	
			} catch (HttpRecoverableException e) {  
				System.err.println(  "A recoverable exception occurred, retrying." + e.getMessage());  
				ErrorMsg="HTTP\u5617\u8a66\u518d\u6b21\u9001\u51fa\u8cc7\u6599";
				return -3;
			} catch (IOException e) {
				// Process other failures.
				System.err.println("Failed to download file.");
				e.printStackTrace();
				ErrorMsg="HTTP\u9023\u7dda\u5931\u6557:"+url;
				return -4;
    		}
		}
 
		// Read the response body.
		responseBody = method.getResponseBody();
		// Release the connection.
		method.releaseConnection();
		
		ParsingReturnData(new String(responseBody));
		
		return Integer.parseInt(ReturnValue);
		
	}

	/**
	 * Posts Account, Account2 and Status as decimal text, using the same transport error codes and
	 * parsing as VerifySign; reply pairs such as "Account" land in this instance's fields, not in
	 * these parameters.
	 */
	public int UploadCertificate(String url,String AToBCipher,String Account,String Account2,int Status) {
		System.out.println("run logging via HttpClient:");
		HttpClient httpclient = new HttpClient();
		int statusCode = -1;
		int AuthenticTryCount = 0;
		byte[] responseBody = null;
		
		// Create a method instance.
		PostMethod method = new PostMethod(url);
		method.addParameter("AToBCipher",AToBCipher);
		method.addParameter("Account",Account);
		method.addParameter("Account2",Account2);
		method.addParameter("Status",String.valueOf(Status));

		// Execute the method.
		statusCode = -1;
		while (statusCode == -1 && AuthenticTryCount<3) {
			try {
				statusCode = httpclient.executeMethod(method);	
			} catch (HttpRecoverableException e) {  
				System.err.println(  "A recoverable exception occurred, retrying." + e.getMessage());  
				ErrorMsg="HTTP\u5617\u8a66\u518d\u6b21\u9001\u51fa\u8cc7\u6599";
				return -3;
			} catch (IOException e) {
				// Process other failures.
				System.err.println("Failed to download file.");
				e.printStackTrace();
				ErrorMsg="HTTP\u9023\u7dda\u5931\u6557:"+url;
				return -4;
    		}
		}
 
		// Read the response body.
		responseBody = method.getResponseBody();
		// Release the connection.
		method.releaseConnection();
		
		ParsingReturnData(new String(responseBody));
		
		// Like the other calls, a non-numeric nRc ends in NumberFormatException rather than an
		// error code.
		return Integer.parseInt(ReturnValue);
		
	}

}
