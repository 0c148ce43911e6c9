/*
 * Holds a role's CN, Description and serialNO, plus its Functions in the order they were added.
 */
package ecom.sec;

import java.util.ArrayList;
import java.util.Collection;

public class Role {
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
    private ArrayList mFunctions;
    public Role(){
                mFunctions=new ArrayList();
    }
    /**
     * Returns the live list; AccessRightsReader.sortFunctionBySerialNO casts it to ArrayList and
     * reorders it in place.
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

    /**
     * Searches only direct children and returns the first function whose CN equals aFCN, or null;
     * a child with a null CN makes equals throw.
     */
    public Function getFunction(String aFCN){
      for (int i=0;i<mFunctions.size();i++){
          if (((Function)mFunctions.get(i)).getCN().equals(aFCN)){
            return (Function)mFunctions.get(i);
          }
      }
      return null;
    }

}
