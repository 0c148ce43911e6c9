/*
 * Sends three form parameters to a URL by HTTP POST with Commons HttpClient and returns a numeric
 * result code. Transport errors return -3 or -4 at once. Otherwise ParsingReturnData splits the
 * body into key=value pairs, keeps nRc, ErrorMsg and CertStatus, and decodes each value with
 * URLDecode. The nRc value becomes the int result, and -5 is set when the reply does not begin
 * with nRc.
 */
package ecom.sec;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpRecoverableException;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Posts a query and parses an "&"-separated key=value reply. Results other than ReturnValue stay
 * in fields that are not reset between calls, so a reused instance can keep an earlier ErrorMsg.
 */
public class OCSPClient {
  public OCSPClient() {
  }
	private String ReturnValue=null;
	public String getReturnValue() { return ReturnValue;	}
	private String ErrorMsg=null;
	public String getErrorMsg() { return ErrorMsg;	}
  private int	CertStatus		=0;
	public int getCertStatus(){ return CertStatus;	}

  /**
   * Each %XX triple becomes one byte and each '+' becomes a space, so the output is shorter by two
   * per percent sign. For "a%20b+c", seven characters with one '%', the result is five bytes: "a b
   * c". The bytes are turned into text with the platform default charset.
   */
  public String URLDecode(String Value){
    int		count=0;
    int i;
    for(i=0;i<Value.length();i++){
      if(Value.charAt(i)=='%') {
        count++;
      }
    }
    byte[]	reverse=new byte[Value.length()-2*count];
    for(i=0,count=0;count<reverse.length;count++){
      if(Value.charAt(i)=='%'){
        reverse[count]=(byte)Integer.parseInt(Value.substring(i+1,i+3),16);
        i+=3;
      }else{
        if(Value.charAt(i)=='+'){
          reverse[count]=' ';
        }else{
          reverse[count]=(byte)Value.charAt(i);
        }
        i++;
      }
    }
    return new String(reverse);
  }
  private void ParsingReturnData(String ResponseData){
    String Key=null;
    String Value=null;
    ReturnValue=null;
    StringTokenizer st=new StringTokenizer(ResponseData,"&");
    while(st.hasMoreElements()){
      String sN=(String)st.nextElement();
      StringTokenizer st2=new StringTokenizer(sN,"=");
      if (st2.hasMoreElements()){
        Key=(String)st2.nextElement();
      }else{
        Key="";
      }
      if (st2.hasMoreElements()){
        Value=URLDecode((String)st2.nextElement());
      }else{
        Value="";
      }
      if ( Key.equals("nRc") ){
        ReturnValue=Value;
      }else if( Key.equals("ErrorMsg") ){
        ErrorMsg=Value;
      }else if( Key.equals("CertStatus")){
        // A non-numeric CertStatus throws NumberFormatException out of QueryStatus.
        CertStatus=Integer.parseInt(Value);
      }
      // This check runs after every pair, so nRc must come first: "nRc=0&ErrorMsg=ok" yields 0,
      // while "ErrorMsg=x&nRc=0" yields -5.
      if (ReturnValue==null){
        ReturnValue="-5";
        ErrorMsg="HTTP回覆資料格式錯誤";
        break;
      }
    }
    // An empty reply has no pair at all.
    if (ReturnValue==null){
      ReturnValue="-5";
      ErrorMsg="HTTP回覆資料格式錯誤";
    }
  }




	public int QueryStatus(String ReqURL,String AToBCipher,String AppName,String ClientIPAddress){
    System.out.println("run logging via HttpClient:");
    HttpClient client = new HttpClient();
    PostMethod post=new PostMethod(ReqURL);
    post.addParameter("AToBCipher",AToBCipher);
    post.addParameter("AppName",AppName);
    post.addParameter("ClientIPAddress",ClientIPAddress);
    int status = -1;
    int i=0;
    // executeMethod returns the HTTP status and any exception returns at once, so the loop ends
    // after its first pass.
    while (status == -1 && i<3){
      try {
        status = client.executeMethod(post);
      } catch (HttpRecoverableException e) {
        System.err.println("A recoverable exception occurred, retrying."+ e.getMessage()  );
        ErrorMsg="HTTP嘗試再次送出資料";
        ReturnValue="-3";
        return -3;
      }catch (IOException e){
        System.err.println("Failed to download file.");
        e.printStackTrace();
        ErrorMsg="HTTP連線失敗:"+ReqURL;
        ReturnValue="-4";
        return -4;
      }
    }

    // Get binary data
    byte[] responseBody = post.getResponseBody();
    //將 Http Response Code 關閉
    post.releaseConnection();
    //把 Body 內的容值轉成字串驗證內容
    ParsingReturnData(new String(responseBody));

    // The HTTP status code is not consulted; the result comes only from the body's nRc, and a
    // non-numeric value throws here.
    return Integer.parseInt(ReturnValue);
	}
}
