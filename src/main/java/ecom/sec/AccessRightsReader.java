/*
 * Parses an XML string with JDOM into one Employee and a list of Application objects; each
 * Application holds Roles, each Role holds Functions, and Functions can nest further Functions and
 * carry Operations. The constructor turns off external entities and DTD loading, then calls
 * traverseXML, which passes each Employee or Application child of the root to its own builder.
 * After that it sorts every role's functions, and every nested level below them, by serialNO
 * string order. Results stay in the public fields oEmployee and alApplication, and any later
 * traverseXML call adds to them. main reads from a file path instead and skips the sort.
 */
package ecom.sec;

import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class AccessRightsReader {
  /**
   * Holds the last Employee element seen, or null if the root has none.
   */
  public Employee oEmployee;
  /**
   * A null or empty string leaves oEmployee null and alApplication empty. Any exception is printed
   * and thrown again as an IllegalArgumentException, so a failed parse yields no reader.
   */
  AccessRightsReader(String hrmxml2){
    try{
      if (hrmxml2==null||hrmxml2.equals("")){
      }else{
        // Builds without validation; the three features below are applied to the SAX parser this
        // builder creates during build.
        SAXBuilder builder = new SAXBuilder(false);
        // do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // A StringReader supplies characters directly, so an encoding named in the XML declaration
        // does not change how the text is read.
        Document doc = builder.build(new InputSource(new StringReader(hrmxml2)));
        Element root = doc.getRootElement();
        traverseXML(root);
        // Runs only after the whole tree is read, because it walks alApplication as traverseXML
        // filled it.
        sortFunctionBySerialNO();
      }
    }catch(Exception e){
      e.printStackTrace();
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Applications stay in document order; the sort reorders functions inside them, never the
   * applications themselves.
   */
  public ArrayList alApplication = new ArrayList();
  public static void main(String[] args) {
    PrintStream out = System.out;
    // The empty string gives a reader with nothing parsed, so main can fill it through
    // traverseXML.
    AccessRightsReader reader = new AccessRightsReader("");
    // One or two arguments pass this check, but only args[0], a file path, is ever read.
    if (args.length != 1 && args.length != 2) {
      out.println("Usage: WarReader [web.xml]");
    } else {
      try {
        SAXBuilder builder = new SAXBuilder(false);
        Document doc = builder.build(new File(args[0]));
        Element root = doc.getRootElement();
        reader.traverseXML(root);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Looks only at the direct children of el and ignores any element that is neither Employee nor
   * Application.
   */
  void traverseXML(Element el) {
    List childElement = el.getChildren();
    Iterator i = childElement.iterator();
    while (i.hasNext()) {
      Element childNode = (Element) i.next();
      String theName=childNode.getName();
      if (theName.equals("Employee")){
        oEmployee=traverseEmployee(childNode);
      }else if (theName.equals("Application")){
        Application application=traverseApplication(childNode);
        alApplication.add(application);
      }
    }
  }

  /**
   * Reads seventeen named child elements, and every one must be present: getChild returns null for
   * a missing one, getText then throws, and the constructor wraps that in an
   * IllegalArgumentException.
   */
  Employee traverseEmployee(Element el) {
    Employee employee=new Employee();
    employee.setCN(el.getChild("CN").getText());
    employee.setDescription(el.getChild("Description").getText());
    employee.setTitle(el.getChild("Title").getText());
    employee.setEMail(el.getChild("EMail").getText());
    employee.setOUManager(el.getChild("OUManager").getText());
    employee.setOUCN(el.getChild("OUCN").getText());
    employee.setUserType(el.getChild("UserType").getText());
    employee.setSignLevel(el.getChild("SignLevel").getText());
    employee.setTmpPosition(el.getChild("TmpPosition").getText());
    employee.setSN(el.getChild("SN").getText());
    employee.setTel(el.getChild("Tel").getText());
    employee.setTelEx(el.getChild("TelEx").getText());
    employee.setPID(el.getChild("PID").getText());
    employee.setDivision(el.getChild("Division").getText());
    employee.setAttribute1(el.getChild("Attribute1").getText());
    employee.setAttribute2(el.getChild("Attribute2").getText());
    employee.setOUName(el.getChild("OUName").getText());
    return employee;
  }

  Application traverseApplication(Element el) {
    Application application=new Application();
    List childElement = el.getChildren();
    Iterator i = childElement.iterator();
    while (i.hasNext()) {
      Element childNode = (Element) i.next();
      String theName=childNode.getName();
      // Role children become Role objects in document order. Any other child, such as CN itself,
      // causes CN, Description, Manager and serialNO to be read again from el, so those four must
      // exist whenever el has a non-Role child.
      if (theName.equals("Role")){
        Role role=traverseRole(childNode);
        application.addRole(role);
      }else{
      application.setCN(el.getChild("CN").getText());
      application.setDescription(el.getChild("Description").getText());
      application.setManager(el.getChild("Manager").getText());
      application.setSerialNO(el.getChild("serialNO").getText());
    }
    }
    return application;
  }

  Role traverseRole(Element el) {
    Role role=new Role();
    List childElement = el.getChildren();
    Iterator i = childElement.iterator();
    while (i.hasNext()) {
      Element childNode = (Element) i.next();
      String theName=childNode.getName();
      // Uses the same pattern as traverseApplication: Function children are built recursively, and
      // any other child causes CN, Description and serialNO to be read again from the Role
      // element.
      if (theName.equals("Function")){
        Function function=traverseFunction(childNode);
        role.addFunction(function);
      }else{
          role.setCN(el.getChild("CN").getText());
          role.setDescription(el.getChild("Description").getText());
          role.setSerialNO(el.getChild("serialNO").getText());
        }
      }
    return role;
  }

  Function traverseFunction(Element el) {
    Function function=new Function();
    List childElement = el.getChildren();
    Iterator i = childElement.iterator();
    while (i.hasNext()) {
      Element childNode = (Element) i.next();
      String theName=childNode.getName();
      // Nested Function elements recurse to any depth. Operation children add their ID attribute
      // and text. Any other child causes CN, Description, Location and serialNO to be read again
      // from el.
      if (theName.equals("Function")){
        Function subFunction=traverseFunction(childNode);
        function.addFunction(subFunction);
      }else if (theName.equals("Operation")){
        // A missing ID attribute gives null, and Hashtable.put inside addOperation throws on a
        // null key.
        function.addOperation(childNode.getAttributeValue("ID"),childNode.getText());
      }else{
        function.setCN(el.getChild("CN").getText());
        function.setDescription(el.getChild("Description").getText());
        function.setLocation(el.getChild("Location").getText());
        function.setSerialNO(el.getChild("serialNO").getText());
      }
    }
    return function;
  }
  //排序
  void sortFunctionBySerialNO(){
     //for all application
    for (int i=0;i<alApplication.size();i++){
      // getRoles and getFunctions return the objects' own lists, so sorting through these casts
      // changes the stored order.
      Application appli=(Application)alApplication.get(i);
      ArrayList alRole=(ArrayList)appli.getRoles();
        //for all role
      for (int j=0;j<alRole.size();j++){
        Role role=(Role)alRole.get(j);
        ArrayList alFunction=(ArrayList)role.getFunctions();
        // Selection sort by String.compareTo on serialNO: for each k, find the smallest value in
        // k..end and move it to position k. The order is lexicographic, so "10","2","9" stays
        // "10","2","9". A null serialNO throws.
        for (int k=0;k<alFunction.size();k++){
          String cmpSerialNO=((Function)alFunction.get(k)).getSerialNO();
          int cmpIdx=k;
          //Search for Min SerialNO
          for (int l=k+1;l<alFunction.size();l++){
            Function tmpFunction=(Function)alFunction.get(l);
            if (tmpFunction.getSerialNO().compareTo(cmpSerialNO)<0){
              cmpSerialNO=tmpFunction.getSerialNO();
              cmpIdx=l;
            }
          }
          // Removing the minimum and inserting it at k shifts the entries between them right by
          // one, so equal serials keep their original relative order.
          alFunction.add(k,alFunction.remove(cmpIdx));
        }
        //for all Functions,sort sibling functions
        for (int l=0;l<alFunction.size();l++){
          Function tmpFunction=(Function)alFunction.get(l);
          sortFunction(tmpFunction);
        }
      }
    }
  }
  /**
   * Applies the same sort to fun's children, then recurses into each child, so every level below a
   * role ends up ordered; a leaf returns at once.
   */
  void sortFunction(Function fun){
    //if function leaf
    ArrayList alFunction=(ArrayList)fun.getFunctions();
    if (alFunction.size()==0) return;
    for (int k=0;k<alFunction.size();k++){
      String cmpSerialNO=((Function)alFunction.get(k)).getSerialNO();
      int cmpIdx=k;
      //Search for Min SerialNO
      for (int l=k+1;l<alFunction.size();l++){
        Function tmpFunction=(Function)alFunction.get(l);
        if (tmpFunction.getSerialNO().compareTo(cmpSerialNO)<0){
          cmpSerialNO=tmpFunction.getSerialNO();
          cmpIdx=l;
        }
      }
      alFunction.add(k,alFunction.remove(cmpIdx));
    }
    for (int l=0;l<alFunction.size();l++){
      Function tmpFunction=(Function)alFunction.get(l);
      sortFunction(tmpFunction);
    }

  }
}
