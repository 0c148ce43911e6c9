/*
 * Plain holder for the seventeen employee strings that AccessRightsReader.traverseEmployee copies
 * from the XML, with one getter and setter per child element. Every field starts as an empty
 * string rather than null, so an Employee that is never filled returns "" from every getter.
 */
package ecom.sec;

public class Employee {
    /**
     * Has no setter and starts empty, so getErrorMsg returns "" here, unlike the null returned by
     * Application, Function and Role.
     */
    private String ErrorMsg="";

    public String getErrorMsg() { return ErrorMsg;    }



    /**
     * Setters store whatever they receive, including null, with no trimming or checks.
     */
    private String mCN="";
    public String getCN(){return mCN;}
    public void setCN(String aParam){mCN=aParam;}

    private String mDescription="";
    public String getDescription(){return mDescription;}
    public void setDescription(String aParam){mDescription=aParam;}

    private String mTitle="";
    public String getTitle(){return mTitle;}
    public void setTitle(String aParam){mTitle=aParam;}

    private String mEMail="";
    public String getEMail(){return mEMail;}
    public void setEMail(String aParam){mEMail=aParam;}

    private String mOUManager="";
    public String getOUManager(){return mOUManager;}
    public void setOUManager(String aParam){mOUManager=aParam;}

    private String mOUCN="";
    public String getOUCN(){return mOUCN;}
    public void setOUCN(String aParam){mOUCN=aParam;}

    private String mUserType="";
    public String getUserType(){return mUserType;}
    public void setUserType(String aParam){mUserType=aParam;}

    private String mSignLevel="";
    public String getSignLevel(){return mSignLevel;}
    public void setSignLevel(String aParam){mSignLevel=aParam;}

    private String mTmpPosition="";
    public String getTmpPosition(){return mTmpPosition;}
    public void setTmpPosition(String aParam){mTmpPosition=aParam;}

    private String mSN="";
    public String getSN(){return mSN;}
    public void setSN(String aParam){mSN=aParam;}

    private String mTel="";
    public String getTel(){return mTel;}
    public void setTel(String aParam){mTel=aParam;}

    private String mTelEx="";
    public String getTelEx(){return mTelEx;}
    public void setTelEx(String aParam){mTelEx=aParam;}

    private String mPID="";
    public String getPID(){return mPID;}
    public void setPID(String aParam){mPID=aParam;}

    private String mDivision="";
    public String getDivision(){return mDivision;}
    public void setDivision(String aParam){mDivision=aParam;}

    /**
     * Attribute1 and Attribute2 are stored as opaque text from their elements.
     */
    private String mAttribute1="";
    public String getAttribute1(){return mAttribute1;}
    public void setAttribute1(String aParam){mAttribute1=aParam;}

    private String mAttribute2="";
    public String getAttribute2(){return mAttribute2;}
    public void setAttribute2(String aParam){mAttribute2=aParam;}

    private String mOUName="";
    public String getOUName(){return mOUName;}
    public void setOUName(String aParam){mOUName=aParam;}

}
