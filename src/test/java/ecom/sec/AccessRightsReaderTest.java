/*
 * Checks that AccessRightsReader turns an access-rights XML text into an Employee and a list of
 * Application objects, and that the Application, Role and Function model can be edited by hand.
 * Helper methods build the XML: employee gives every Employee child a value derived from its own
 * name, and function nests Function elements with chosen serial numbers, so the order in which the
 * reader returns them can be checked. The tests share no state except System.out, which one test
 * swaps and then restores.
 */
package ecom.sec;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AccessRightsReaderTest {
    /**
     * The order matches the getter array in readsEmployeeAndApplicationsSortedBySerialNO, which
     * compares the two index by index; both hold 17 entries.
     */
    static final String[] EMPLOYEE_FIELDS = {"CN", "Description", "Title", "EMail", "OUManager", "OUCN", "UserType",
        "SignLevel", "TmpPosition", "SN", "Tel", "TelEx", "PID", "Division", "Attribute1", "Attribute2", "OUName"};

    /**
     * Gives each field the text name + "-v", such as <Tel>Tel-v</Tel>, and skips the field equal
     * to leaveOut; no name is empty, so "" keeps all of them.
     */
    static String employee(String leaveOut) {
        StringBuffer sb = new StringBuffer("<Employee>");
        for (String f : EMPLOYEE_FIELDS) if (!f.equals(leaveOut)) sb.append("<" + f + ">" + f + "-v</" + f + ">");
        return sb.append("</Employee>").toString();
    }

    /**
     * Location is "/" + cn, so F2 gets "/F2"; inner goes after serialNO and may hold Operation
     * elements or further Function elements.
     */
    static String function(String cn, String serial, String inner) {
        return "<Function><CN>" + cn + "</CN><Description>d</Description><Location>/" + cn + "</Location><serialNO>"
            + serial + "</serialNO>" + inner + "</Function>";
    }

    /**
     * F9, F10 and F2 appear in that order, and F2 holds S3 before S1, so the lists checked below
     * are ordered by the reader and not by the document.
     */
    static final String APPLICATION = "<Application><CN>DOC</CN><Description>公文</Description><Manager>m</Manager>"
        + "<serialNO>1</serialNO><Role><CN>Clerk</CN><Description>承辦</Description><serialNO>1</serialNO>"
        + function("F9", "9", "") + function("F10", "10", "<Operation ID=\"ADD\">新增</Operation>")
        + function("F2", "2", function("S3", "3", "") + function("S1", "1", "<Operation ID=\"Q\">q</Operation>"))
        + "</Role></Application>";

    static List<String> cns(Object functions) {
        List<String> cns = new ArrayList<String>();
        // The raw cast needs getFunctions to return an ArrayList; anything else fails with
        // ClassCastException.
        for (Object f : (ArrayList) functions) cns.add(((Function) f).getCN());
        return cns;
    }

    @Test
    public void readsEmployeeAndApplicationsSortedBySerialNO() {
        AccessRightsReader r = new AccessRightsReader("<AccessRights>" + employee("") + APPLICATION + "</AccessRights>");
        Employee e = r.oEmployee;
        String[] got = {e.getCN(), e.getDescription(), e.getTitle(), e.getEMail(), e.getOUManager(), e.getOUCN(),
            e.getUserType(), e.getSignLevel(), e.getTmpPosition(), e.getSN(), e.getTel(), e.getTelEx(), e.getPID(),
            e.getDivision(), e.getAttribute1(), e.getAttribute2(), e.getOUName()};
        for (int i = 0; i < EMPLOYEE_FIELDS.length; i++) assertEquals(EMPLOYEE_FIELDS[i] + "-v", got[i]);

        assertEquals(1, r.alApplication.size());
        Application app = (Application) r.alApplication.get(0);
        assertEquals("DOC", app.getCN());
        assertEquals("公文", app.getDescription());
        assertEquals("m", app.getManager());
        Role role = app.getRole("Clerk");
        assertEquals("承辦", role.getDescription());
        // serialNO compared as strings: "10" < "2" < "9"
        assertEquals(java.util.Arrays.asList("F10", "F2", "F9"), cns(role.getFunctions()));
        Function f2 = role.getFunction("F2");
        assertEquals(java.util.Arrays.asList("S1", "S3"), cns(f2.getFunctions()));
        assertEquals("/F2", f2.getLocation());
        assertTrue(f2.getFunction("S1").hasOperation("Q"));
        // removeOperation gives back the description stored under the ID, here the text of the ADD
        // operation.
        assertEquals("新增", role.getFunction("F10").removeOperation("ADD"));
    }

    @Test
    public void missingEmployeeChildIsAnError() {
        try {
            // Tel is left out; the root element is named A, so this check does not depend on a
            // particular root name.
            new AccessRightsReader("<A>" + employee("Tel") + APPLICATION + "</A>");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Empty input gives no employee rather than an exception.
        assertNull(new AccessRightsReader("").oEmployee);
    }

    @Test
    public void mainPrintsUsageOnWrongArguments() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            // With no arguments main prints one usage line; the finally block restores System.out
            // even if main throws.
            AccessRightsReader.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals("Usage: WarReader [web.xml]", out.toString().trim());
    }

    @Test
    public void editingTheModel() {
        Application app = new Application();
        Role a = new Role(), b = new Role();
        a.setCN("A");
        b.setCN("B");
        app.addRole(a);
        app.addRole(b);
        // Removing A leaves B reachable by its CN.
        app.removeRole("A");
        assertNull(app.getRole("A"));
        assertSame(b, app.getRole("B"));

        Function f = new Function(), sub = new Function();
        f.setCN("F");
        sub.setCN("S");
        f.addFunction(sub);
        b.addFunction(f);
        assertSame(sub, b.getFunction("F").getFunction("S"));
        f.removeFunction("S");
        assertNull(f.getFunction("S"));
        b.removeFunction("F");
        assertNull(b.getFunction("F"));

        // addOperation returns the description previously stored under the ID: null for a new one,
        // and "a" when A is replaced by "a2".
        assertNull(f.addOperation("A", "a"));
        f.addOperation("B", "b");
        assertEquals("a", f.addOperation("A", "a2"));
        // Each ID is followed by ';', and A stays first after its replacement.
        assertEquals("A;B;", f.getOperationData());
        assertTrue(f.hasOperation("B"));
        assertFalse(f.hasOperation("C"));
        assertEquals("a2", f.removeOperation("A"));
        assertEquals("B;", f.getOperationData());
        assertFalse(f.hasOperation("A"));
        // Once an ALL operation is present, hasOperation is true for an ID that was never added,
        // such as C.
        f.addOperation("ALL", "all");
        assertTrue(f.hasOperation("C"));
    }
}
