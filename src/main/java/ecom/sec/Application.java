/*
 * Holds one application's CN, Description, Manager and serialNO strings, plus its roles in the
 * order they were added.
 */
package ecom.sec;

import java.util.ArrayList;
import java.util.Collection;

public class Application{
    /**
     * Has no setter, so getErrorMsg returns null.
     */
    private String ErrorMsg=null;

    public String getErrorMsg() { return ErrorMsg;    }


    private String mCN=null;
    public String getCN(){return mCN;}
    public void setCN(String aParam){mCN=aParam;}

    private String mDescription=null;
    public String getDescription(){return mDescription;}
    public void setDescription(String aParam){mDescription=aParam;}

    private String mManager=null;
    public String getManager(){return mManager;}
    public void setManager(String aParam){mManager=aParam;}

    private String mSerialNO=null;
    public String getSerialNO(){return mSerialNO;}
    public void setSerialNO(String aParam){mSerialNO=aParam;}

    private ArrayList mRoles;
    public Application(){
                mRoles=new ArrayList();
    }

    /**
     * Returns the live list, not a copy; AccessRightsReader casts it to ArrayList and reorders
     * through it.
     */
    public Collection getRoles(){
      return mRoles;
    }

    public void addRole(Role iR){
      mRoles.add(iR);
    }

    public void removeRole(String aRCN){
      for (int i=0;i<mRoles.size();i++){
          if (((Role)mRoles.get(i)).getCN().equals(aRCN)){
            mRoles.remove(i);
          }
      }
    }

    /**
     * Returns the first role whose CN equals aRCN, or null if none does; a role with a null CN
     * makes equals throw.
     */
    public Role getRole(String aRCN){
      for (int i=0;i<mRoles.size();i++){
          if (((Role)mRoles.get(i)).getCN().equals(aRCN)){
            return (Role)mRoles.get(i);
          }
      }
      return null;
    }
}
