/*
 * One node of the function tree. Each Function has CN, Description, Location and serialNO, an
 * ordered list of child Functions, and a set of operations. Operations are kept twice: a Hashtable
 * maps each ID to its name for lookups, and mOperationData holds the IDs joined by semicolons in
 * first-added order. addOperation and removeOperation keep both in step.
 */
package ecom.sec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class Function{
    private String ErrorMsg=null;

    public String getErrorMsg() { return ErrorMsg;    }


    private String mCN=null;
    public String getCN(){return mCN;}
    public void setCN(String aParam){mCN=aParam;}

    private String mDescription=null;
    public String getDescription(){return mDescription;}
    public void setDescription(String aParam){mDescription=aParam;}

    private String mSerialNO=null;
    public String getSerialNO(){return mSerialNO;}
    public void setSerialNO(String aParam){mSerialNO=aParam;}

    private String mLocation=null;
    public String getLocation(){return mLocation;}
    public void setLocation(String aParam){mLocation=aParam;}
    
    private ArrayList mFunctions;
    public Function(){
                mFunctions=new ArrayList();
                mOperations=new Hashtable();
    }

    /**
     * Returns the live list; the reader's sort reorders it in place.
     */
    public Collection getFunctions(){
      return mFunctions;
    }

    public void addFunction(Function iF){
      mFunctions.add(iF);
    }
    public void removeFunction(String aFCN){
      for (int i=0;i<mFunctions.size();i++){
          if (((Function)mFunctions.get(i)).getCN().equals(aFCN)){
            mFunctions.remove(i);
          }
      }
    }

    public Function getFunction(String aFCN){
      for (int i=0;i<mFunctions.size();i++){
          if (((Function)mFunctions.get(i)).getCN().equals(aFCN)){
            return (Function)mFunctions.get(i);
          }
      }
      return null;
    }

    private Hashtable mOperations;
    private String mOperationData="";

    public boolean hasOperation(String aOperation){
      // An operation with ID "ALL" makes every query return true.
      if (mOperations.containsKey("ALL")) return true;
      return mOperations.containsKey(aOperation);
    }

    /**
     * Returns the name previously stored under this ID, or null. Example: adding "A", then "B",
     * then "A" again leaves mOperationData as "A;B;" because the scan finds the duplicate, while
     * the map keeps the newest name.
     */
    public Object addOperation(String aOperationID,String aOperationName){
      StringTokenizer st=new StringTokenizer(mOperationData,";");
      boolean chk_dup=false;
      while(st.hasMoreElements()){
        String sCN=st.nextToken();
        if (sCN.equals(aOperationID)){
          chk_dup=true;
          break;
        }
      }
      if (chk_dup==false){
      mOperationData+=aOperationID+";";
      }
      Object aS=mOperations.put(aOperationID,aOperationName);
      return aS;
    }

    /**
     * Rebuilds the ID string without aOperationID, so "A;B;" minus "A" gives "B;". It then drops
     * the ID from the map and returns its name, or null.
     */
    public Object removeOperation(String aOperationID){
      StringTokenizer st=new StringTokenizer(mOperationData,";");
      String nOD="";
      while(st.hasMoreElements()){
        String sCN=st.nextToken();
        if (!sCN.equals(aOperationID)){
        nOD+=sCN+";";
        }
      }
      mOperationData=nOD;
      Object aS=mOperations.remove(aOperationID);
      return aS;
    }
    public String getOperationData(){
      return mOperationData;
    }
}
