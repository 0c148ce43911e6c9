/*
 * Sends administrative and query actions as HTTP POST forms to one configured URL and turns the
 * server's text replies, a numeric code and a message separated by ';', into int results plus
 * state on the instance. Init stores the admin ID, password and URL that every request sends, so
 * it must run before any request; until then each request method returns -1 without sending
 * anything. Each request method builds its form, maps an HttpRecoverableException to -3 and any
 * other IOException or a non-200 status to -4, and otherwise returns the server's code with its
 * message in ErrorMsg. Query results stay in fields read through the getters. QueryAccessRights
 * and QueryRoles Base64-decode their payload into an AccessRightsReader, which
 * CheckUserAccessRights, GetApplication, GetApplications and GetEmployee then read. Base64 and hex
 * helpers for these payloads are included, and each call overwrites the state left by earlier
 * ones.
 */
package ecom.sec;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

public class mwServerLDAP
{
	/**
	 * Code text from the last PostRequest-based call (VerifySign, UploadCertificate), which those
	 * methods parse with Integer.parseInt; the other actions return their code directly instead of
	 * storing it here.
	 */
	private String ReturnValue = null;
	/**
	 * Each request sets this to its action name first, then replaces it with a connection error
	 * text or the server's message on failure. On success it keeps the action name, except after
	 * PostRequest, which stores the reply's message part or "".
	 */
	private String ErrorMsg = null;
	/**
	 * Set only by Init and sent as AdminID and AdminPassword with every request to mURL.
	 */
	private String mAdminID = null;
	private String mAdminPassword = null;
	private String mURL = null;
	private String mUserRoles = null;
	private String mRoleProperty = null;
	/**
	 * Base64-decoded reply payload of the last successful QueryAccessRights, which is also the
	 * text parsed into mARR.
	 */
	private String mAccessRights = null;
	private String mFunctions = null;
	/**
	 * Second ';'-separated field of the last successful QueryManager reply.
	 */
	private String mManager = null;
	/**
	 * Holds the reply text after the first ';' from QueryUnit or QueryUnitByUserID; whichever
	 * succeeds last replaces it.
	 */
	private String mQueriedUnit = null;//查詢機關部會代碼
	/**
	 * Holds the reply text after the first ';' from QueryUserByUnitID, QueryUserByUnitName or
	 * QueryTmpPositionByUnitID; the last successful call wins.
	 */
	private String mQueriedUser = null;//查詢使用者帳號
	/**
	 * Parsed model from QueryAccessRights or QueryRoles, set to null when parsing fails.
	 * CheckUserAccessRights, GetApplication, GetApplications and GetEmployee read it without a
	 * null check, so one of those queries must have succeeded first.
	 */
	private AccessRightsReader mARR = null;
	
	/**
	 * Read ErrorMsg right after a nonzero return to get the reason; the other getters expose what
	 * the last successful query stored.
	 */
	public String getReturnValue(){return ReturnValue;}
	public String getErrorMsg(){return ErrorMsg;}
	public String getAdminID(){return mAdminID;}
	public String getAdminPassword(){return mAdminPassword;}
	public String getURL(){return mURL;}
	public String getUserRoles(){return mUserRoles;}
	public String getRoleProperty(){return mRoleProperty;}
	public String getAccessRights(){return mAccessRights;}
	public String getFunctions(){return mFunctions;}
	public String getManager(){return mManager;}
	public String getQueriedUnit(){return mQueriedUnit;}
	public String getQueriedUser(){return mQueriedUser;}

	/**
	 * Decodes form-style escapes into raw bytes: "%XX" becomes the byte with hex value XX and '+'
	 * becomes a space, after which the bytes are read as text in the platform default charset.
	 */
	public String URLDecode(String input)
	{
		byte[] buff;
		int i, count = 0;
		
		// Each '%' escape takes three input characters but yields one byte, so the output is two
		// bytes shorter per '%'.
		for( i = 0 ; i < input.length() ; i++ )
		{
			if( input.charAt(i) == '%' )
				count++;
		}
		
		// For "a%20b+c" (7 chars, one '%') the buffer holds 5 bytes, and the result is "a b c".
		buff = new byte[ input.length() - count * 2 ];
		
		// From here, i indexes the output and count indexes the input; they drift apart by two at
		// each escape.
		for( i = 0 , count = 0 ; i < buff.length ; i++ )
		{
			if( input.charAt(count) == '%' )
			{
				//BIG5(1byte)
				buff[i] = (byte)Integer.parseInt( input.substring(count+1,count+3), 16 );
				count += 3;
			}
			else
			{
				if( input.charAt(count) == '+' )
				{
					buff[i] = (byte)' ';
					count++;
				}
				else
				{
					buff[i] = (byte)input.charAt(count);
					count++;
				}
			}
		}
		
		return new String( buff );
	}
	
	/**
	 * Splits at the first ';': "0;done" gives ReturnValue "0" and ErrorMsg "done". A reply with no
	 * ';' is all code, with an empty message.
	 */
	private void ParsingReturnData( String data )
	{
		// <code>;<message>
		int i = data.indexOf(";");
		ReturnValue = ( i < 0 ) ? data : data.substring(0, i);
		ErrorMsg = ( i < 0 ) ? "" : data.substring(i + 1);
	}
	
	// posts Action, the admin credentials and the name/value pairs; ReturnValue holds the result
	private void PostRequest( String action, String[] parameters )
	{
		System.out.println("run " + action + " via HttpClient:");
		
		// These defaults are what callers parse if the method returns early; with no URL set,
		// VerifySign and UploadCertificate therefore return -1.
		ErrorMsg = action;
		ReturnValue = "-1";
		
		// create HTTP client
		HttpClient HTTPClient = new HttpClient();
		
		if ( mURL == null || (mURL.equals(""))  )
		{
			return;
		}

		// create POST method
		PostMethod method = new PostMethod( mURL );

		// specify the param name and value
		method.addParameter( "Action", action );
		
		method.addParameter( "AdminID", mAdminID );
		method.addParameter( "AdminPassword", mAdminPassword );
		// parameters holds alternating names and values, so it needs an even length; { "UserID",
		// "u1" } adds the field UserID=u1.
		for ( int i = 0 ; i < parameters.length ; i += 2 )
			method.addParameter( parameters[i], parameters[i + 1] );

		// execute the http POST method
        int statusCode = -1;
		int i_Retry = 0;
        // Both failure paths return at once. HttpRecoverableException is caught before IOException
        // because it is a subclass of it, and the reversed order would not compile.
        while( (statusCode == -1) && (i_Retry < 3) )
		{
        	try
        	{
        		statusCode = HTTPClient.executeMethod(method);
        	}
        	catch (HttpRecoverableException ex)
        	{
        		 System.err.println("A recoverable exception occurred, retrying." + ex.getMessage());
        		 ErrorMsg = "HTTP嘗試再次送出資料";
        		 ReturnValue = "-3";
        		 return;
        	}
        	catch (IOException e)
        	{
        		System.err.println("Failed to download file.");
        		e.printStackTrace();
        		ErrorMsg = "HTTP連線失敗:" + mURL;
        		ReturnValue = "-4";
				return;
        	}
		}
        // read the HTTP response body
        byte[] res = method.getResponseBody();
        
        // release the connection
        method.releaseConnection();
        
        // The body has already been read and the connection released, so a non-200 status only
        // sets "-4" and puts the status in ErrorMsg.
        if ( statusCode != HttpStatus.SC_OK )
        {
        	ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
        	ReturnValue = "-4";
        	return;
        }
        
        // The reply bytes are read with the platform default charset before being split into code
        // and message.
        ParsingReturnData( new String( res ) );
	}
	
	/**
	 * Encodes Text in the named charset (or the platform default for the other branch) and writes
	 * each byte as two uppercase hex digits, high nibble first.
	 */
	private String StringToHex( String Text, String Charset )
	{
		byte[] bytes = null;
		try
		{
			if ( Charset != "" )
				bytes = Text.getBytes(Charset);
			else
				bytes = Text.getBytes();
		}
		catch (Exception e) { }
		StringBuffer stringbuffer = new StringBuffer(bytes.length);
		for (int i = 0; i < bytes.length; i++)   {
			byte b = bytes[i];
			// Masking with 0xf keeps sign extension out of the result: byte 0xC3 (-61) shifted
			// gives -4, and masking turns it into 0xC, so the output is "C3"; "A" gives "41".
			stringbuffer.append( Character.toUpperCase( Character.forDigit((b >> 4) & 0xf, 16) ) );
			stringbuffer.append( Character.toUpperCase( Character.forDigit(b & 0xf, 16) ) );
		}
		return stringbuffer.toString();
	}
	
	/**
	 * Sends Data as the hex of its UTF-8 bytes, along with Sign, Certificate and Process. It
	 * returns the server code, or -1, -3 or -4 from PostRequest, and ErrorMsg holds the reply
	 * message.
	 */
	public int VerifySign( String Data, String Sign, String Certificate, String Process)
	{
		PostRequest( "VerifySign", new String[] { "HexData", StringToHex( Data, "UTF-8" ), "Sign", Sign, "Certificate", Certificate,
			"Process", Process } );
		return Integer.parseInt(ReturnValue);
	}
	
	/**
	 * Sends the same request with an extra UdtLockFlag field written as decimal text, e.g. 1
	 * becomes "1".
	 */
	public int VerifySign( String Data, String Sign, String Certificate, String Process, int udtLockFlag)
	{
		PostRequest( "VerifySign", new String[] { "HexData", StringToHex( Data, "UTF-8" ), "Sign", Sign, "Certificate", Certificate,
			"Process", Process, "UdtLockFlag", String.valueOf(udtLockFlag) } );
		return Integer.parseInt(ReturnValue);
	}
	
	/**
	 * Uploads a Base64 certificate for a user ID with a description, a status and UdtLockFlag, and
	 * returns the code parsed from ReturnValue as VerifySign does.
	 */
	public int UploadCertificate( String id, String base64Certificate, String description, String status, int udtLockFlag)
	{
		PostRequest( "UploadCertificate", new String[] { "UserID", id, "Certificate", base64Certificate,
			"Description", description, "Status", status, "UdtLockFlag", String.valueOf(udtLockFlag) } );
		return Integer.parseInt(ReturnValue);
	}
	
	/**
	 * Only stores the values and tries no connection, so it always returns 0; call it again to
	 * switch the account or endpoint for all later requests.
	 */
	public int Init( String adminID, String adminPassword, String url )
	{
		mAdminID = adminID;
		mAdminPassword = adminPassword;
		mURL = url;
		
		ErrorMsg = "init";
		
		return 0;
	}
	
	/**
	 * Adds a user record. It returns 0 when the reply code is "0", -1 without a URL, -3 or -4 on
	 * connection failures, and otherwise the server's code with its message in ErrorMsg.
	 */
	public int AddUser( String userID, String userName, String ou, String title, String password, String email,
										  String tel, String telEx, String division, String pid, String signLevel )
	{
		System.out.println("run AddUser via HttpClient:");
		
		ErrorMsg = "AddUser";
		
		// create HTTP client
		HttpClient HTTPClient = new HttpClient();
		
		if ( mURL == null || (mURL.equals(""))  )
		{
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod( mURL );

		// specify the param name and value
		method.addParameter( "Action", "AddUser" );
		
		method.addParameter( "AdminID", mAdminID );
		method.addParameter( "AdminPassword", mAdminPassword );
		method.addParameter( "UserID", userID );
		// The name is sent as the hex of its Big5 bytes, so non-ASCII characters reach the form as
		// ASCII digits; the other fields are sent unchanged.
		method.addParameter( "HexUserName", StringToHex( userName, "Big5") );
		method.addParameter( "OU", ou );
		method.addParameter( "Title", title );
		method.addParameter( "Password", password );
		method.addParameter( "Email", email );
		method.addParameter( "Tel", tel );
		method.addParameter( "TelEx", telEx );
		method.addParameter( "Division", division );
		method.addParameter( "PID", pid );
		method.addParameter( "SignLevel", signLevel );


		// execute the http POST method
        int statusCode = -1;
		int i_Retry = 0;
        while( (statusCode == -1) && (i_Retry < 3) )
		{
        	try
        	{
        		statusCode = HTTPClient.executeMethod(method);
        	}
        	catch (HttpRecoverableException ex)
        	{
        		 System.err.println("A recoverable exception occurred, retrying." + ex.getMessage());
        		 ErrorMsg = "HTTP嘗試再次送出資料";
        		 return -3;
        	}
        	catch (IOException e)
        	{
        		System.err.println("Failed to download file.");
        		e.printStackTrace();
        		ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
        	}
		}
        // read the HTTP response body
        byte[] res = method.getResponseBody();
        
        // release the connection
        method.releaseConnection();
        
        if ( statusCode != HttpStatus.SC_OK )
        {
        	ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
        	return -4;
        }
        
        String strRes = new String( res );
        // split keeps only the field between the first and second ';' as the message: "2;exists;x"
        // returns 2 with ErrorMsg "exists".
        String[] CAResult = strRes.split(";");
        
        if ( !CAResult[0].equals("0") )
        {
        	ErrorMsg = CAResult[1];
        	return Integer.parseInt( CAResult[0] );
        }
		
		return 0;
	}

	/**
	 * Removes the user with the given ID and returns 0 on reply code "0". It returns the server
	 * code and message on other replies, and -1, -3 or -4 as in AddUser.
	 */
	public int DeleteUser(String userID) {
		System.out.println("run DeleteUser via HttpClient:");

		ErrorMsg = "DeleteUser";

		// create HTTP client
		HttpClient HTTPClient = new HttpClient();

		if (mURL == null || (mURL.equals(""))) {
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod(mURL);

		// specify the param name and value
		method.addParameter("Action", "DeleteUser");

		method.addParameter("AdminID", mAdminID);
		method.addParameter("AdminPassword", mAdminPassword);
		method.addParameter("UserID", userID);

		// execute the http POST method
		int statusCode = -1;
		int i_Retry = 0;
		while ((statusCode == -1) && (i_Retry < 3)) {
			try {
				statusCode = HTTPClient.executeMethod(method);
			} catch (HttpRecoverableException ex) {
				System.err.println("A recoverable exception occurred, retrying."
						+ ex.getMessage());
				ErrorMsg = "HTTP嘗試再次送出資料";
				return -3;
			} catch (IOException e) {
				System.err.println("Failed to download file.");
				e.printStackTrace();
				ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
			}
		}
		// read the HTTP response body
		byte[] res = method.getResponseBody();

		// release the connection
		method.releaseConnection();

		if (statusCode != HttpStatus.SC_OK) {
			ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
			return -4;
		}

		String strRes = new String(res);
		String[] CAResult = strRes.split(";");

		// A reply such as "5;no such user" returns 5 and leaves "no such user" in ErrorMsg.
		if (!CAResult[0].equals("0")) {
			ErrorMsg = CAResult[1];
			return Integer.parseInt(CAResult[0]);
		}

		return 0;
	}

	/**
	 * Sends the same fields as AddUser under the UpdateUserData action, with the name again
	 * hex-encoded from Big5, but reads the reply by character position instead of by splitting.
	 */
	public int UpdateUserData(	String userID, String userName, String ou, String title, String password, String email,
													  String tel, String telEx, String division, String pid, String signLevel )
	{
		System.out.println("run UpdateUserData via HttpClient:");
		
		ErrorMsg = "UpdateUserData";
		
		// create HTTP client
		HttpClient HTTPClient = new HttpClient();
		
		if ( mURL == null || (mURL.equals(""))  )
		{
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod( mURL );

		// specify the param name and value
		method.addParameter( "Action", "UpdateUserData" );
		
		method.addParameter( "AdminID", mAdminID );
		method.addParameter( "AdminPassword", mAdminPassword );
		method.addParameter( "UserID", userID );
		method.addParameter( "HexUserName", StringToHex( userName, "Big5") );
		method.addParameter( "OU", ou );
		method.addParameter( "Title", title );
		method.addParameter( "Password", password );
		method.addParameter( "Email", email );
		method.addParameter( "Tel", tel );
		method.addParameter( "TelEx", telEx );
		method.addParameter( "Division", division );
		method.addParameter( "PID", pid );
		method.addParameter( "SignLevel", signLevel );

		// execute the http POST method
        int statusCode = -1;
		int i_Retry = 0;
        while( (statusCode == -1) && (i_Retry < 3) )
		{
        	try
        	{
        		statusCode = HTTPClient.executeMethod(method);
        	}
        	catch (HttpRecoverableException ex)
        	{
        		 System.err.println("A recoverable exception occurred, retrying." + ex.getMessage());
        		 ErrorMsg = "HTTP嘗試再次送出資料";
        		 return -3;
        	}
        	catch (IOException e)
        	{
        		System.err.println("Failed to download file.");
        		e.printStackTrace();
        		ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
        	}
		}
        
        // read the HTTP response body
        byte[] res = method.getResponseBody();
        
        // release the connection
        method.releaseConnection();
        
        if ( statusCode != HttpStatus.SC_OK )
        {
        	ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
        	return -4;
        }
        
        String strRes = new String( res );
        
        // Reads the code as one character and the message from index 2: "3;bad OU" returns 3 with
        // ErrorMsg "bad OU".
        if ( !strRes.startsWith("0") )
        {
        	ErrorMsg = strRes.substring(2);
        	return Integer.parseInt( strRes.substring(0,1) );
        }
		
		return 0;
	}

	/**
	 * Fetches the access rights of a user for an application, Base64-decodes the payload into
	 * mAccessRights and parses it into mARR. It returns 0 on success, -5 if parsing fails, and the
	 * same codes as the other requests otherwise.
	 */
	public int QueryAccessRights(String appID, String userID) {
		System.out.println("run QueryAccessRights via HttpClient:");

		ErrorMsg = "QueryAccessRights";

		// create HTTP client
		HttpClient HTTPClient = new HttpClient();

		if (mURL == null || (mURL.equals(""))) {
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod(mURL);

		// specify the param name and value
		method.addParameter("Action", "QueryAccessRights");

		method.addParameter("AdminID", mAdminID);
		method.addParameter("AdminPassword", mAdminPassword);
		method.addParameter("APID", appID);
		method.addParameter("UserID", userID);

		// execute the http POST method
		int statusCode = -1;
		int i_Retry = 0;
		while ((statusCode == -1) && (i_Retry < 3)) {
			try {
				statusCode = HTTPClient.executeMethod(method);
			} catch (HttpRecoverableException ex) {
				System.err.println("A recoverable exception occurred, retrying."
						+ ex.getMessage());
				ErrorMsg = "HTTP嘗試再次送出資料";
				return -3;
			} catch (IOException e) {
				System.err.println("Failed to download file.");
				e.printStackTrace();
				ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
			}
		}
		// read the HTTP response body
		byte[] res = method.getResponseBody();

		// release the connection
		method.releaseConnection();

		if (statusCode != HttpStatus.SC_OK) {
			ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
			return -4;
		}

		String strRes = new String(res);

		try {
			// The raw reply is written to a fixed file before the code is checked; write failures
			// are ignored, so they never change the return value.
			FileWriter fw = new FileWriter("c:\\AccessRightsBase64.txt");
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(strRes);
			bw.close();
		} catch (IOException ioe) {
		}

		// The code is read as one character and the message from index 2, as in UpdateUserData.
		if (!strRes.startsWith("0")) {
			ErrorMsg = strRes.substring(2);
			return Integer.parseInt(strRes.substring(0, 1));
		}

		// The payload after "0;" is Base64: "0;TQ==" decodes to the single byte 0x4D, read as "M".
		mAccessRights = new String( decode(strRes.substring(2)) );
		
		try {
			FileWriter fw = new FileWriter("c:\\AccessRights.txt");
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(mAccessRights);
			bw.close();
		} catch (IOException ioe) {
		}
		
		try
		{
			// Any exception from parsing maps to -5. mARR is set to null so the model from an
			// earlier query is dropped instead of kept.
			mARR = new AccessRightsReader( mAccessRights );
		}
		catch (Exception Err)
		{
			
			try {
				// The exception text overwrites the decoded dump written just above.
				FileWriter fw = new FileWriter("c:\\AccessRights.txt");
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(Err.toString());
				bw.close();
			} catch (IOException ioe) {
			}
			
			mARR = null;
			ErrorMsg = "HTTP回覆資料格式錯誤";
			return -5;
		}
		

		return 0;
	}

	/**
	 * Looks up the manager of an organizational unit. On reply code "0", the second ';'-separated
	 * field goes to mManager, e.g. "0;mgr01" stores "mgr01".
	 */
	public int QueryManager(String ou) {
		System.out.println("run QueryManager via HttpClient:");

		ErrorMsg = "QueryManager";

		// create HTTP client
		HttpClient HTTPClient = new HttpClient();

		if (mURL == null || (mURL.equals(""))) {
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod(mURL);

		// specify the param name and value
		method.addParameter("Action", "QueryManager");

		method.addParameter("AdminID", mAdminID);
		method.addParameter("AdminPassword", mAdminPassword);
		method.addParameter("OU", ou);
		// execute the http POST method
		int statusCode = -1;
		int i_Retry = 0;
		while ((statusCode == -1) && (i_Retry < 3)) {
			try {
				statusCode = HTTPClient.executeMethod(method);
			} catch (HttpRecoverableException ex) {
				System.err.println("A recoverable exception occurred, retrying."
						+ ex.getMessage());
				ErrorMsg = "HTTP嘗試再次送出資料";
				return -3;
			} catch (IOException e) {
				System.err.println("Failed to download file.");
				e.printStackTrace();
				ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
			}
		}
		// read the HTTP response body
		byte[] res = method.getResponseBody();

		// release the connection
		method.releaseConnection();

		if (statusCode != HttpStatus.SC_OK) {
			ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
			return -4;
		}

		String strRes = new String(res);
		String[] CAResult = strRes.split(";");

		if (!CAResult[0].equals("0")) {
			ErrorMsg = CAResult[1];
			return Integer.parseInt(CAResult[0]);
		}

		mManager = CAResult[1];

		return 0;
	}

	/**
	 * Fetches the role data of an application, Base64-decoded from the second reply field, and
	 * parses it into mARR. It returns the same codes as QueryAccessRights, including -5 when
	 * parsing fails.
	 */
	public int QueryRoles(String appID) {
		System.out.println("run QueryRoles via HttpClient:");

		ErrorMsg = "QueryRoles";

		// create HTTP client
		HttpClient HTTPClient = new HttpClient();

		if (mURL == null || (mURL.equals(""))) {
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod(mURL);

		// specify the param name and value
		method.addParameter("Action", "QueryRoles");

		method.addParameter("AdminID", mAdminID);
		method.addParameter("AdminPassword", mAdminPassword);
		method.addParameter("APID", appID);
		// execute the http POST method
		int statusCode = -1;
		int i_Retry = 0;
		while ((statusCode == -1) && (i_Retry < 3)) {
			try {
				statusCode = HTTPClient.executeMethod(method);
			} catch (HttpRecoverableException ex) {
				System.err.println("A recoverable exception occurred, retrying."
						+ ex.getMessage());
				ErrorMsg = "HTTP嘗試再次送出資料";
				return -3;
			} catch (IOException e) {
				System.err.println("Failed to download file.");
				e.printStackTrace();
				ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
			}
		}
		// read the HTTP response body
		byte[] res = method.getResponseBody();

		// release the connection
		method.releaseConnection();

		if (statusCode != HttpStatus.SC_OK) {
			ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
			return -4;
		}

		String strRes = new String(res);
        // The raw reply goes to standard output before it is parsed.
        System.out.println("====== Return ====== : " + strRes);
        System.out.println();
		String[] CAResult = strRes.split(";");

		if (!CAResult[0].equals("0")) {
			ErrorMsg = CAResult[1];
			return Integer.parseInt(CAResult[0]);
		}
		
		// role XML data arrives Base64 encoded
		String strRoleXML = new String( decode(CAResult[1]) );
		
		try {
			FileWriter fw = new FileWriter("c:\\RoleXMLData.txt");
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(strRoleXML);
			bw.close();
		} catch (IOException ioe) {
		}
		
		try
		{
			// This replaces mARR, so the lookup methods then read the role data instead of any
			// earlier QueryAccessRights result; mAccessRights is left unchanged.
			mARR = new AccessRightsReader( strRoleXML );
		}
		catch (Exception Err)
		{
			
			try {
				// The exception text goes to the same file that QueryAccessRights uses for its
				// decoded dump.
				FileWriter fw = new FileWriter("c:\\AccessRights.txt");
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(Err.toString());
				bw.close();
			} catch (IOException ioe) {
			}
			
			mARR = null;
			ErrorMsg = "HTTP回覆資料格式錯誤";
			return -5;
		}

		return 0;
	}

	/**
	 * Checks a user's ID and password through the server. It returns 0 when the first token is
	 * "0", and otherwise the server code with the next token in ErrorMsg.
	 */
	public int Login( String userID, String password )
	{
		System.out.println("run Login via HttpClient:");
		
		ErrorMsg = "Login";
		
		// create HTTP client
		HttpClient HTTPClient = new HttpClient();
		
		if ( mURL == null || (mURL.equals(""))  )
		{
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod( mURL );

		// specify the param name and value
		method.addParameter( "Action", "Login" );
		
		method.addParameter( "AdminID", mAdminID );
		method.addParameter( "AdminPassword", mAdminPassword );
		method.addParameter( "UserID", userID );
		method.addParameter( "Password", password );

		// execute the http POST method
        int statusCode = -1;
		int i_Retry = 0;
        while( (statusCode == -1) && (i_Retry < 3) )
		{
        	try
        	{
        		statusCode = HTTPClient.executeMethod(method);
        	}
        	catch (HttpRecoverableException ex)
        	{
        		 System.err.println("A recoverable exception occurred, retrying." + ex.getMessage());
        		 ErrorMsg = "HTTP嘗試再次送出資料";
        		 return -3;
        	}
        	catch (IOException e)
        	{
        		System.err.println("Failed to download file.");
        		e.printStackTrace();
        		ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
        	}
		}
        // read the HTTP response body
        byte[] res = method.getResponseBody();
        
        // release the connection
        method.releaseConnection();
        
        if ( statusCode != HttpStatus.SC_OK )
        {
        	ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
        	return -4;
        }
        
        String strRes = new String( res );
        // StringTokenizer skips empty tokens, unlike split: "1;wrong password" returns 1 with
        // ErrorMsg "wrong password".
        StringTokenizer st = new StringTokenizer( strRes, ";" );
        String Result = st.nextToken();
        
        if ( !Result.equals("0") )
        {
        	ErrorMsg = st.nextToken();
        	return Integer.parseInt( Result );
        }
		
		return 0;
	}
	
	/**
	 * Asks the server to change a user's password from the old one to the new one, and reads the
	 * reply with a tokenizer as Login does.
	 */
	public int ChangePassword( String userID, String oldPassword, String newPassword )
	{
		System.out.println("run ChangePassword via HttpClient:");
		
		ErrorMsg = "ChangePassword";
		
		// create HTTP client
		HttpClient HTTPClient = new HttpClient();
		
		if ( mURL == null || (mURL.equals(""))  )
		{
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod( mURL );

		// specify the param name and value
		method.addParameter( "Action", "ChangePassword" );
		
		method.addParameter( "AdminID", mAdminID );
		method.addParameter( "AdminPassword", mAdminPassword );
		method.addParameter( "UserID", userID );
		method.addParameter( "OldPassword", oldPassword );
		method.addParameter( "NewPassword", newPassword );

		// execute the http POST method
        int statusCode = -1;
		int i_Retry = 0;
        while( (statusCode == -1) && (i_Retry < 3) )
		{
        	try
        	{
        		statusCode = HTTPClient.executeMethod(method);
        	}
        	catch (HttpRecoverableException ex)
        	{
        		 System.err.println("A recoverable exception occurred, retrying." + ex.getMessage());
        		 ErrorMsg = "HTTP嘗試再次送出資料";
        		 return -3;
        	}
        	catch (IOException e)
        	{
        		System.err.println("Failed to download file.");
        		e.printStackTrace();
        		ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
        	}
		}
        // read the HTTP response body
        byte[] res = method.getResponseBody();
        
        // release the connection
        method.releaseConnection();
        
        if ( statusCode != HttpStatus.SC_OK )
        {
        	ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
        	return -4;
        }
        
        String strRes = new String( res );
        StringTokenizer st = new StringTokenizer( strRes, ";" );
        String Result = st.nextToken();
        
        if ( !Result.equals("0") )
        {
        	ErrorMsg = st.nextToken();
        	return Integer.parseInt( Result );
        }
		
		return 0;
	}

	/**
	 * Answers from mARR alone, without a request: true only if the application, a function with
	 * the given CN and that function's operation are all found.
	 */
	public boolean CheckUserAccessRights( String appCN, String functionCN, String operation )
	{
		Application thisApplication = null;
		int i, j;
		
		//1.取App號碼
		for ( i = 0 ; i < mARR.alApplication.size() ; i++ )
		{
			// The first application whose CN matches is used; if none matches, the result is
			// false.
			if (  ( (Application)mARR.alApplication.get(i)).getCN().equals(appCN) )
			{
				thisApplication = (Application) mARR.alApplication.get(i);
				break;
			}
		}
		if ( thisApplication == null)
			return false;
		
		//2.找應用系統的角色
		ArrayList tArrayList = (ArrayList)thisApplication.getRoles();
		Function thisFunction = null;
		// Roles are scanned in list order and, within each role, top-level functions with their
		// subtrees depth-first; the search stops at the first function whose CN matches.
		for ( i = 0 ; i < tArrayList.size() ; i++ )
		{
			Role thisRole = ((Role)tArrayList.get(i));
			ArrayList tFunctions = (ArrayList)thisRole.getFunctions();
			//3.在角色裡找功能
			for( j = 0 ; j < tFunctions.size() ; j++ )
			{
				Function oFunc = (Function)tFunctions.get(j);
				thisFunction = traverseFunction( oFunc, functionCN );
				if ( thisFunction != null )
				{
					break;
				}
			}
			if ( thisFunction != null )
				break;
		}
		// Only the first matching function is asked about the operation; a later role holding a
		// function with the same CN is not consulted.
		if ( thisFunction == null)
			return false;
		
		//4.找功能物件裡的操作方法
		return thisFunction.hasOperation( operation );
	}
	
	/**
	 * Pre-order depth-first search: the node itself is tested before its children, and the first
	 * hit in child order is returned, so recursion depth equals the tree's depth.
	 */
	private Function traverseFunction( Function function, String functionCN )
	{
		int j = 0;
		Function thisFunction = null;
		if( function.getCN().equals(functionCN) )
			return function;
		ArrayList tFunctions = (ArrayList)function.getFunctions();
		for( j = 0 ; j < tFunctions.size() ; j++ )
		{
			thisFunction = traverseFunction( (Function)tFunctions.get(j), functionCN );
			if( thisFunction != null )
				return thisFunction;
		}
		return null;
	}
	
	/**
	 * Linear search of mARR's application list by CN; it returns the first match, or null if there
	 * is none.
	 */
	public Application GetApplication( String appCN )
	{
		int i;
		for ( i = 0 ; i < mARR.alApplication.size() ; i++ )
		{
			if (  ( (Application)mARR.alApplication.get(i)).getCN().equals(appCN) )
				return ((Application)mARR.alApplication.get(i));
		}
		return null;
	}
	
	/**
	 * Returns mARR's own list, not a copy, so changes made by the caller are seen by later
	 * lookups.
	 */
	public Collection GetApplications() {
		return mARR.alApplication;
	}
	
	/**
	 * Returns the employee object held by the current mARR, taken from whichever query last built
	 * it.
	 */
	public Employee GetEmployee() {
		return mARR.oEmployee;
	}
	
	// ***encode decode
	public static String encode( byte[] data )
    {
        // Standard Base64 with '=' padding: every three input bytes become four characters through
        // encodeBlock, so 5 bytes give 8 characters, the last block ending in one '='.
        StringBuffer EncodedString = new StringBuffer();
        int i = 0;
        for( i = 0; i < data.length; i += 3 )
        {
        	EncodedString.append( encodeBlock( data, i ) );
        }
        return EncodedString.toString();
    }
	
	/**
	 * Encodes up to three bytes starting at offset into four characters, padding with '=' when
	 * fewer than three remain.
	 */
	protected static char[] encodeBlock( byte[] bs, int offset )
    {
        int block = 0;
        // remaining counts the bytes after the one at offset: 2 or more means a full block, 1
        // means two bytes and 0 means one byte.
        int remaining = (bs.length - offset) - 1;
        int last = remaining < 2 ? remaining : 2;
        for( int n = 0; n <= last; n++ )
        {
        	byte b = bs[offset + n];
        	// Each byte is made unsigned and placed high to low in 24 bits: a lone 0x4D gives
        	// block 0x4D0000.
        	block += (b < 0 ? b + 256 : b) << 8 * (2 - n);
        }

        char chars[] = new char[4];
        for( int n = 0; n < 4; n++ )
        {
        	// Four 6-bit groups are taken from bit 18 down: 0x4D0000 yields 19 ('T') and 16 ('Q'),
        	// and the padding below turns the rest into "TQ==".
        	int shift = 6 * (3 - n);
        	chars[n] = getChar( block >>> shift & 0x3f );
        }
        // Padding replaces the characters whose bits would come from missing bytes.
        if( remaining < 1 )
        {
        	chars[2] = '=';
        }
        if( remaining < 2 )
        {
        	chars[3] = '=';
        }
        return chars;
    }
	
	/**
	 * Maps 0-25 to 'A'-'Z', 26-51 to 'a'-'z', 52-61 to '0'-'9', 62 to '+' and 63 to '/';
	 * encodeBlock masks with 0x3f, so it never reaches the '?' fallback.
	 */
	protected static char getChar( int i )
    {
        if( i >= 0 && i <= 25 )
        {
        	return(char) ('A' + i);
        }
        if( i >= 26 && i <= 51 )
        {
        	return(char) ('a' + (i - 26));
        }
        if( i >= 52 && i <= 61 )
        {
        	return(char) ('0' + (i - 52));
        }
        if( i == 62 )
        {
        	return '+';
        }
        if( i == 63 )
        {
        	return '/';
        }

        return '?';
    }

	/**
	 * Base64 decoder for the server payloads; it expects a non-empty string whose length is a
	 * multiple of four, with no line breaks.
	 */
	public static byte[] decode( String s )
    {
        int length = s.length();
        int padding = 0;
        // Trailing '=' characters are counted to size the output.
        for( int pos = s.length() - 1; s.charAt( pos ) == '='; pos-- ) 
        {
        	padding++;
        }
        
        // Every character carries 6 bits, and each '=' removes one byte: "TQ==" gives 4*6/8 - 2 =
        // 1 byte.
        byte bytes[] = new byte[(length * 6) / 8 - padding];
        int outPos = 0;
        for( int inPos = 0; inPos < s.length(); inPos += 4 ) 
        {
        	// Four characters pack into 24 bits: T=19 and Q=16 give (19<<18)+(16<<12), and '='
        	// contributes 0.
        	int block = (getValue( s.charAt( inPos ) ) << 18) + (getValue( s.charAt( inPos + 1 ) ) << 12) + (getValue( s.charAt( inPos + 2 ) ) << 6) + getValue( s.charAt( inPos + 3 ) );

            // The bounds check drops the zero bytes that padding would produce in the last group;
            // for "TQ==" only byte 0x4D is kept.
            for( int n = 0; n < 3 && (outPos + n) < bytes.length; n++ )
                bytes[outPos + n] = (byte) ((block >> 8 * (2 - n)) & 0xff);

            outPos += 3;
        }

        return bytes;
    }

    /**
     * Inverse of getChar. '=' maps to 0 so padding adds no bits, and any other character outside
     * the alphabet gives -1.
     */
    protected static int getValue( char c )
    {
        if( c >= 'A' && c <= 'Z' )
        {
        	return c - 'A';
        }
        if( c >= 'a' && c <= 'z' )
        {
        	return (c - 'a') + 26;
        }
        if( c >= '0' && c <= '9' )
        {
        	return (c - '0') + 52;
        }
        if( c == '+' ) 
        {
        	return 62; 
        }
        if( c == '/' ) 
        {
        	return 63;     
        }
        if( c == '=' ) 
        {
        	return 0;
        }

        return -1;
    }
    
    
	
	/**
	 * Variant of AddUser that also sends RootID, UserType and TmpPosition, and reads the reply
	 * with a tokenizer as Login does.
	 */
	public int AddUserEx(String rootID, String userID, String userName, String ou, String title, String password,
										  String email, String tel, String telEx, String division, String pid, String signLevel, String userType, String tmpPosition)
	{
		System.out.println("run AddUserEx via HttpClient:");
		
		ErrorMsg = "AddUserEx";
		
		// create HTTP client
		HttpClient HTTPClient = new HttpClient();
		
		if ( mURL == null || (mURL.equals(""))  )
		{
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod( mURL );

		// specify the param name and value
		method.addParameter( "Action", "AddUserEx" );
		
		method.addParameter( "AdminID", mAdminID );
		method.addParameter( "AdminPassword", mAdminPassword );
		method.addParameter( "RootID", rootID );
		method.addParameter( "UserID", userID );
		method.addParameter( "HexUserName", StringToHex( userName, "Big5") );
		method.addParameter( "OU", ou );
		method.addParameter( "Title", title );
		method.addParameter( "Password", password );
		method.addParameter( "Email", email );
		method.addParameter( "Tel", tel );
		method.addParameter( "TelEx", telEx );
		method.addParameter( "Division", division );
		method.addParameter( "PID", pid );
		method.addParameter( "SignLevel", signLevel );
		method.addParameter( "UserType", userType );
		method.addParameter( "TmpPosition", tmpPosition );


		// execute the http POST method
        int statusCode = -1;
		int i_Retry = 0;
        while( (statusCode == -1) && (i_Retry < 3) )
		{
        	try
        	{
        		statusCode = HTTPClient.executeMethod(method);
        	}
        	catch (HttpRecoverableException ex)
        	{
        		 System.err.println("A recoverable exception occurred, retrying." + ex.getMessage());
        		 ErrorMsg = "HTTP嘗試再次送出資料";
        		 return -3;
        	}
        	catch (IOException e)
        	{
        		System.err.println("Failed to download file.");
        		e.printStackTrace();
        		ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
        	}
		}
        // read the HTTP response body
        byte[] res = method.getResponseBody();
        
        // release the connection
        method.releaseConnection();
        
        if ( statusCode != HttpStatus.SC_OK )
        {
        	ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
        	return -4;
        }
        
        String strRes = new String( res );
        // A reply of "4;duplicate" returns 4 with ErrorMsg "duplicate"; on "0" the message token
        // is never read.
        StringTokenizer st = new StringTokenizer( strRes, ";" );
        String Result = st.nextToken();
        
        if ( !Result.equals("0") )
        {
        	ErrorMsg = st.nextToken();
        	return Integer.parseInt( Result );
        }
		
		return 0;
	}
	
	/**
	 * Variant of DeleteUser scoped by RootID, with the reply read by a tokenizer.
	 */
	public int DeleteUserEx(String rootID, String userID) {
		System.out.println("run DeleteUserEx via HttpClient:");

		ErrorMsg = "DeleteUserEx";

		// create HTTP client
		HttpClient HTTPClient = new HttpClient();

		if (mURL == null || (mURL.equals(""))) {
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod(mURL);

		// specify the param name and value
		method.addParameter("Action", "DeleteUserEx");

		method.addParameter("AdminID", mAdminID);
		method.addParameter("AdminPassword", mAdminPassword);
		method.addParameter("RootID", rootID);
		method.addParameter("UserID", userID);

		// execute the http POST method
		int statusCode = -1;
		int i_Retry = 0;
		while ((statusCode == -1) && (i_Retry < 3)) {
			try {
				statusCode = HTTPClient.executeMethod(method);
			} catch (HttpRecoverableException ex) {
				System.err.println("A recoverable exception occurred, retrying."
						+ ex.getMessage());
				ErrorMsg = "HTTP嘗試再次送出資料";
				return -3;
			} catch (IOException e) {
				System.err.println("Failed to download file.");
				e.printStackTrace();
				ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
			}
		}
		// read the HTTP response body
		byte[] res = method.getResponseBody();

		// release the connection
		method.releaseConnection();

		if (statusCode != HttpStatus.SC_OK) {
			ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
			return -4;
		}

		String strRes = new String(res);
		StringTokenizer st = new StringTokenizer( strRes, ";" );
        String Result = st.nextToken();
        
        if ( !Result.equals("0") )
        {
        	ErrorMsg = st.nextToken();
        	return Integer.parseInt( Result );
        }

		return 0;
	}

	/**
	 * Sends Data unchanged, unlike the hex-encoded name in UpdateUserData, for the user under
	 * RootID.
	 */
	public int UpdateUserDataEx(	String rootID, String userID, String data )
	{
		System.out.println("run UpdateUserDataEx via HttpClient:");
		
		ErrorMsg = "UpdateUserDataEx";
		
		// create HTTP client
		HttpClient HTTPClient = new HttpClient();
		
		if ( mURL == null || (mURL.equals(""))  )
		{
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod( mURL );

		// specify the param name and value
		method.addParameter( "Action", "UpdateUserDataEx" );
		
		method.addParameter( "AdminID", mAdminID );
		method.addParameter( "AdminPassword", mAdminPassword );
		method.addParameter( "RootID", rootID );
		method.addParameter( "UserID", userID );
		method.addParameter( "Data", data );

		// execute the http POST method
        int statusCode = -1;
		int i_Retry = 0;
        while( (statusCode == -1) && (i_Retry < 3) )
		{
        	try
        	{
        		statusCode = HTTPClient.executeMethod(method);
        	}
        	catch (HttpRecoverableException ex)
        	{
        		 System.err.println("A recoverable exception occurred, retrying." + ex.getMessage());
        		 ErrorMsg = "HTTP嘗試再次送出資料";
        		 return -3;
        	}
        	catch (IOException e)
        	{
        		System.err.println("Failed to download file.");
        		e.printStackTrace();
        		ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
        	}
		}
        
        // read the HTTP response body
        byte[] res = method.getResponseBody();
        
        // release the connection
        method.releaseConnection();
        
        if ( statusCode != HttpStatus.SC_OK )
        {
        	ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
        	return -4;
        }
        
        String strRes = new String( res );
        StringTokenizer st = new StringTokenizer( strRes, ";" );
        String Result = st.nextToken();
        
        if ( !Result.equals("0") )
        {
        	ErrorMsg = st.nextToken();
        	return Integer.parseInt( Result );
        }
		
		return 0;
	}
	
	/**
	 * Queries units under RootID by unit ID and query type; on success the reply after the first
	 * ';' goes to mQueriedUnit.
	 */
	public int QueryUnit( String rootID, String unitID, String queryType )
	{
		System.out.println("run QueryUnit via HttpClient:");
		
		ErrorMsg = "QueryUnit";
		
		// create HTTP client
		HttpClient HTTPClient = new HttpClient();
		
		if ( mURL == null || (mURL.equals(""))  )
		{
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod( mURL );

		// specify the param name and value
		method.addParameter( "Action", "QueryUnit" );
		
		method.addParameter( "AdminID", mAdminID );
		method.addParameter( "AdminPassword", mAdminPassword );
		method.addParameter( "RootID", rootID );
		method.addParameter( "UnitID", unitID );
		method.addParameter( "QueryType", queryType );

		// execute the http POST method
        int statusCode = -1;
		int i_Retry = 0;
        while( (statusCode == -1) && (i_Retry < 3) )
		{
        	try
        	{
        		statusCode = HTTPClient.executeMethod(method);
        	}
        	catch (HttpRecoverableException ex)
        	{
        		 System.err.println("A recoverable exception occurred, retrying." + ex.getMessage());
        		 ErrorMsg = "HTTP嘗試再次送出資料";
        		 return -3;
        	}
        	catch (IOException e)
        	{
        		System.err.println("Failed to download file.");
        		e.printStackTrace();
        		ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
        	}
		}
        // read the HTTP response body
        byte[] res = method.getResponseBody();
        
        // release the connection
        method.releaseConnection();
        
        if ( statusCode != HttpStatus.SC_OK )
        {
        	ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
        	return -4;
        }
        
        String strRes = new String( res );
        // Only the first ';' splits the reply: "0;A01;A02" stores "A01;A02" in mQueriedUnit, and
        // on a failing code that same tail goes to ErrorMsg.
        int i = strRes.indexOf(";");
        String Result = strRes.substring(0, i);
        
        if ( !Result.equals("0") )
        {
        	ErrorMsg = strRes.substring(i + 1);
        	return Integer.parseInt( Result );
        }
        
        mQueriedUnit = strRes.substring(i + 1);
		
		return 0;
	}
	
	/**
	 * Looks up the unit of a user under RootID; it stores the reply after the first ';' in the
	 * same mQueriedUnit field that QueryUnit uses.
	 */
	public int QueryUnitByUserID( String rootID, String userID )
	{
		System.out.println("run QueryUnitByUserID via HttpClient:");
		
		ErrorMsg = "QueryUnitByUserID";
		
		// create HTTP client
		HttpClient HTTPClient = new HttpClient();
		
		if ( mURL == null || (mURL.equals(""))  )
		{
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod( mURL );

		// specify the param name and value
		method.addParameter( "Action", "QueryUnitByUserID" );
		
		method.addParameter( "AdminID", mAdminID );
		method.addParameter( "AdminPassword", mAdminPassword );
		method.addParameter( "RootID", rootID );
		method.addParameter( "UserID", userID );

		// execute the http POST method
        int statusCode = -1;
		int i_Retry = 0;
        while( (statusCode == -1) && (i_Retry < 3) )
		{
        	try
        	{
        		statusCode = HTTPClient.executeMethod(method);
        	}
        	catch (HttpRecoverableException ex)
        	{
        		 System.err.println("A recoverable exception occurred, retrying." + ex.getMessage());
        		 ErrorMsg = "HTTP嘗試再次送出資料";
        		 return -3;
        	}
        	catch (IOException e)
        	{
        		System.err.println("Failed to download file.");
        		e.printStackTrace();
        		ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
        	}
		}
        // read the HTTP response body
        byte[] res = method.getResponseBody();
        
        // release the connection
        method.releaseConnection();
        
        if ( statusCode != HttpStatus.SC_OK )
        {
        	ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
        	return -4;
        }
        
        String strRes = new String( res );
        int i = strRes.indexOf(";");
        String Result = strRes.substring(0, i);
        
        if ( !Result.equals("0") )
        {
        	ErrorMsg = strRes.substring(i + 1);
        	return Integer.parseInt( Result );
        }
        
        mQueriedUnit = strRes.substring(i + 1);
		
		return 0;
	}
	
	
	/**
	 * Lists users of a unit by ID, filtered by user and query type. The reply after the first ';'
	 * goes to mQueriedUser, replacing any earlier user query result.
	 */
	public int QueryUserByUnitID( String rootID, String unitID, String userType, String queryType )
	{
		System.out.println("run QueryUserByUnitID via HttpClient:");
		
		ErrorMsg = "QueryUserByUnitID";
		
		// create HTTP client
		HttpClient HTTPClient = new HttpClient();
		
		if ( mURL == null || (mURL.equals(""))  )
		{
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod( mURL );

		// specify the param name and value
		method.addParameter( "Action", "QueryUserByUnitID" );
		
		method.addParameter( "AdminID", mAdminID );
		method.addParameter( "AdminPassword", mAdminPassword );
		method.addParameter( "RootID", rootID );
		method.addParameter( "UnitID", unitID );
		method.addParameter( "UserType", userType );
		method.addParameter( "QueryType", queryType );

		// execute the http POST method
        int statusCode = -1;
		int i_Retry = 0;
        while( (statusCode == -1) && (i_Retry < 3) )
		{
        	try
        	{
        		statusCode = HTTPClient.executeMethod(method);
        	}
        	catch (HttpRecoverableException ex)
        	{
        		 System.err.println("A recoverable exception occurred, retrying." + ex.getMessage());
        		 ErrorMsg = "HTTP嘗試再次送出資料";
        		 return -3;
        	}
        	catch (IOException e)
        	{
        		System.err.println("Failed to download file.");
        		e.printStackTrace();
        		ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
        	}
		}
        // read the HTTP response body
        byte[] res = method.getResponseBody();
        
        // release the connection
        method.releaseConnection();
        
        if ( statusCode != HttpStatus.SC_OK )
        {
        	ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
        	return -4;
        }
        
        String strRes = new String( res );
        // The reply splits as in QueryUnit: everything after the first ';' is kept whole.
        int i = strRes.indexOf(";");
        String Result = strRes.substring(0, i);
        
        if ( !Result.equals("0") )
        {
        	ErrorMsg = strRes.substring(i + 1);
        	return Integer.parseInt( Result );
        }
        
        mQueriedUser = strRes.substring(i + 1);
		
		return 0;
	}
	
	/**
	 * Same as QueryUserByUnitID but selects the unit by name, with the result stored in the shared
	 * mQueriedUser.
	 */
	public int QueryUserByUnitName( String rootID, String unitName, String userType, String queryType )
	{
		System.out.println("run QueryUserByUnitName via HttpClient:");
		
		ErrorMsg = "QueryUserByUnitName";
		
		// create HTTP client
		HttpClient HTTPClient = new HttpClient();
		
		if ( mURL == null || (mURL.equals(""))  )
		{
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod( mURL );

		// specify the param name and value
		method.addParameter( "Action", "QueryUserByUnitName" );
		
		method.addParameter( "AdminID", mAdminID );
		method.addParameter( "AdminPassword", mAdminPassword );
		method.addParameter( "RootID", rootID );
		method.addParameter( "UnitName", unitName );
		method.addParameter( "UserType", userType );
		method.addParameter( "QueryType", queryType );

		// execute the http POST method
        int statusCode = -1;
		int i_Retry = 0;
        while( (statusCode == -1) && (i_Retry < 3) )
		{
        	try
        	{
        		statusCode = HTTPClient.executeMethod(method);
        	}
        	catch (HttpRecoverableException ex)
        	{
        		 System.err.println("A recoverable exception occurred, retrying." + ex.getMessage());
        		 ErrorMsg = "HTTP嘗試再次送出資料";
        		 return -3;
        	}
        	catch (IOException e)
        	{
        		System.err.println("Failed to download file.");
        		e.printStackTrace();
        		ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
        	}
		}
        // read the HTTP response body
        byte[] res = method.getResponseBody();
        
        // release the connection
        method.releaseConnection();
        
        if ( statusCode != HttpStatus.SC_OK )
        {
        	ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
        	return -4;
        }
        
        String strRes = new String( res );
        int i = strRes.indexOf(";");
        String Result = strRes.substring(0, i);
        
        if ( !Result.equals("0") )
        {
        	ErrorMsg = strRes.substring(i + 1);
        	return Integer.parseInt( Result );
        }
        
        mQueriedUser = strRes.substring(i + 1);
		
		return 0;
	}
	
	/**
	 * Queries by unit ID and sign level without RootID; the result also lands in mQueriedUser, so
	 * read it before running another user query.
	 */
	public int QueryTmpPositionByUnitID( String unitID, String signLevel )
	{
		System.out.println("run QueryTmpPositionByUnitID via HttpClient:");
		
		ErrorMsg = "QueryTmpPositionByUnitID";
		
		// create HTTP client
		HttpClient HTTPClient = new HttpClient();
		
		if ( mURL == null || (mURL.equals(""))  )
		{
			return -1;
		}

		// create POST method
		PostMethod method = new PostMethod( mURL );

		// specify the param name and value
		method.addParameter( "Action", "QueryTmpPositionByUnitID" );
		
		method.addParameter( "AdminID", mAdminID );
		method.addParameter( "AdminPassword", mAdminPassword );
		method.addParameter( "UnitID", unitID );
		method.addParameter( "SignLevel", signLevel );

		// execute the http POST method
        int statusCode = -1;
		int i_Retry = 0;
        while( (statusCode == -1) && (i_Retry < 3) )
		{
        	try
        	{
        		statusCode = HTTPClient.executeMethod(method);
        	}
        	catch (HttpRecoverableException ex)
        	{
        		 System.err.println("A recoverable exception occurred, retrying." + ex.getMessage());
        		 ErrorMsg = "HTTP嘗試再次送出資料";
        		 return -3;
        	}
        	catch (IOException e)
        	{
        		System.err.println("Failed to download file.");
        		e.printStackTrace();
        		ErrorMsg = "HTTP連線失敗:" + mURL;
				return -4;
        	}
		}
        // read the HTTP response body
        byte[] res = method.getResponseBody();
        
        // release the connection
        method.releaseConnection();
        
        if ( statusCode != HttpStatus.SC_OK )
        {
        	ErrorMsg = "HTTP連線失敗:" + mURL + " (" + statusCode + ")";
        	return -4;
        }
        
        String strRes = new String( res );
        int i = strRes.indexOf(";");
        String Result = strRes.substring(0, i);
        
        if ( !Result.equals("0") )
        {
        	ErrorMsg = strRes.substring(i + 1);
        	return Integer.parseInt( Result );
        }
        
        mQueriedUser = strRes.substring(i + 1);
		
		return 0;
	}
	
	
}
