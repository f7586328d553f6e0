/*
 * Manages the Ticket.Close script stored as a blob in the resources table. It switches that script
 * between two built-in versions, reports which one is stored, and lists printer resource names.
 * Each method opens its own connection from the AppContext settings and closes it via
 * try-with-resources, so calls share only those settings and the two script constants. Enable and
 * disable overwrite the whole content. isDigitalReceiptActivated then reports true only when the
 * stored text contains PosApps, which appears in the enabled script and not in the disabled one.
 * Database errors are printed to standard error and become false or null results.
 */
package uk.co.gallenix.dao;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import uk.co.gallenix.common.AppContext;

public class ResourceDaoJDBC implements ResourceDao{
    
    private Logger log = Logger.getLogger(ResourceDaoJDBC.class.getName() );
    
    // Ticket.Close script without the PosApps hook
    private final static String DISABLE_DIGITAL_RECEIPT
            = "import java.awt.Font;\n"
            + "import javax.swing.plaf.FontUIResource;\n"
            + "import com.openbravo.pos.payment.PaymentInfo;\n"
            + "import javax.swing.JOptionPane;\n"
            + "import javax.swing.JDialog;\n"
            + "\n\n"
            + "boolean isCash = false;\n"
            + "String change = \"\";\n"
            + "PaymentInfo p = ticket.payments.getFirst();\n"
            + "\n"
            + "if (\"cash\".equals(p.getName())) {\n"
            + "    isCash = true;\n"
            + "    change = p.printChange();\n"
            + "}\n"
            + "\n"
            + "// Get details of the original font before we change it otherwise all dialogboxes will use new settings\n"
            + "JOptionPane pane = new JOptionPane();\n"
            + "Font originalFont=pane.getFont();\n"
            + "\n"
            + "UIManager.put(\"OptionPane.buttonFont\", new FontUIResource(new Font(\"ARIAL\",Font.PLAIN,20)));\n"
            + "message = \"Change: \" + change;\n"
            + " JLabel FontText = new JLabel(message);\n"
            + " FontText.setFont (new Font ( \"Arial\", Font.BOLD, 36) );\n"
            + "\n"
            + "if(isCash) {\n"
            + "     JOptionPane pane = new JOptionPane();\n"
            + "     pane.setMessage(FontText);\n"
            + "     pane.setPreferredSize( new Dimension(450,150));\n"
            + "     JDialog dialog = pane.createDialog(\"Cash payment\");\n"
            + "    new Thread(new Runnable() {\n"
            + "         void run() {\n"
            + "            dialog.show();\n"
            + "        }\n"
            + "    }).start();\n"
            + "}\n"
            + "\n"
            + "// Return to default settings\n"
            + "UIManager.put(\"OptionPane.buttonFont\", new FontUIResource(new Font(originalFont.getName(),originalFont.getStyle(),originalFont.getSize())));";

    // Ticket.Close script that also hands the ticket to PosApps
    private final static String ENABLE_DIGITAL_RECEIPT = "import java.awt.Font;\n"
            + "import javax.swing.plaf.FontUIResource;\n"
            + "import com.openbravo.pos.payment.PaymentInfo;\n"
            + "import javax.swing.JOptionPane;\n"
            + "import javax.swing.JDialog;\n"
            + "import uk.co.gallenix.PosApps;\n"
            + "import java.awt.Window;\n"
            + "\n\n"
            + "\n"
            + "Window rootWindow ;\n"
            + " \n"
            + "Window[] allWindows = Window.getWindows();\n"
            + " \n"
            + "for (int i=0 ; i < allWindows.length; i++){\n"
            + "    if (allWindows[i].getName().equals(\"frame0\")){\n"
            + "                 rootWindow = (Window)allWindows[i];\n"
            + "             }\n"
            + "}\n"
            + " \n"
            + "PosApps posApps = new PosApps();\n"
            + " \n"
            + "posApps.init(ticket,dbURL,dbUser,dbPassword,rootWindow,\"Email\");\n"
            + "\n\n\n"
            + "boolean isCash = false;\n"
            + "String change = \"\";\n"
            + "PaymentInfo p = ticket.payments.getFirst();\n"
            + "\n"
            + "if (\"cash\".equals(p.getName())) {\n"
            + "    isCash = true;\n"
            + "    change = p.printChange();\n"
            + "}\n"
            + "\n"
            + "// Get details of the original font before we change it otherwise all dialogboxes will use new settings\n"
            + "JOptionPane pane = new JOptionPane();\n"
            + "Font originalFont=pane.getFont();\n"
            + "\n"
            + "UIManager.put(\"OptionPane.buttonFont\", new FontUIResource(new Font(\"ARIAL\",Font.PLAIN,20)));\n"
            + "message = \"Change: \" + change;\n"
            + " JLabel FontText = new JLabel(message);\n"
            + " FontText.setFont (new Font ( \"Arial\", Font.BOLD, 36) );\n"
            + "\n"
            + "if(isCash) {\n"
            + "     JOptionPane pane = new JOptionPane();\n"
            + "     pane.setMessage(FontText);\n"
            + "     pane.setPreferredSize( new Dimension(450,150));\n"
            + "     JDialog dialog = pane.createDialog(\"Cash payment\");\n"
            + "    new Thread(new Runnable() {\n"
            + "         void run() {\n"
            + "            dialog.show();\n"
            + "        }\n"
            + "    }).start();\n"
            + "}\n"
            + "\n"
            + "// Return to default settings\n"
            + "UIManager.put(\"OptionPane.buttonFont\", new FontUIResource(new Font(originalFont.getName(),originalFont.getStyle(),originalFont.getSize())));";         

    /**
     * Returns false when no Ticket.Close row exists, when its text lacks PosApps, or when a
     * SQLException is caught.
     */
    public Boolean isDigitalReceiptActivated() {
        Boolean activated = false;
        System.out.println(AppContext.dbURL+" "+AppContext.dbUser);
        try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);
                Statement stmt = conn.createStatement()) {
            if(conn==null){
                System.out.println("No connection to DB :(");            
            }
            
            // A plain Statement is enough because the query takes no parameters. If several rows
            // share the name, only the first one returned is read.
            ResultSet rs = stmt.executeQuery("SELECT content FROM resources WHERE name ='Ticket.Close'");
            if (rs.next()) {
               Blob blob = rs.getBlob("CONTENT");
                // Blob positions start at 1, and the length is cast to int so the whole content
                // comes back in one array. For a 2048-byte blob this is getBytes(1, 2048). The
                // bytes are decoded with the platform default charset, the same one getBytes()
                // uses when the scripts are written.
                byte[] bdata = blob.getBytes(1, (int) blob.length());
                String content = new String(bdata);
               
                // This is a plain substring test, so any occurrence of PosApps anywhere in the
                // text counts as enabled.
                if (content.contains("PosApps")) {
                    activated = true;
                } else {
                    activated = false;
                }
            }        
            
        } catch (SQLException ex) {
            System.err.println("DB error ");
            System.err.println(ex);
        }

        return activated;
    }

    /**
     * Replaces the Ticket.Close content with ENABLE_DIGITAL_RECEIPT. Returns true once
     * executeUpdate finishes, even if no Ticket.Close row exists and nothing changed.
     */
    @Override
    public Boolean enableDigitalReceipt() {
        
        
        Boolean saved = false;
        try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);
                PreparedStatement pstmt = conn.prepareStatement("UPDATE resources SET content = ? WHERE NAME = 'Ticket.Close'")) {
            // The blob is created on the same connection that runs the update. It is filled from
            // position 1, the first byte in JDBC Blob numbering, with the script encoded in the
            // platform default charset.
            Blob blob = conn.createBlob();
            blob.setBytes(1, ENABLE_DIGITAL_RECEIPT.getBytes());
            pstmt.setBlob(1,blob);
            pstmt.executeUpdate();
            
            saved = true;
        } catch (SQLException ex) {
            System.err.println("DB error ");
            System.err.println(ex);
        }

        return saved;
    }

    /**
     * Does the same as enableDigitalReceipt but writes DISABLE_DIGITAL_RECEIPT. Afterwards
     * isDigitalReceiptActivated reports false, because that script contains no PosApps text.
     */
    @Override
    public Boolean disableDigitalReceipt() {
        
        Boolean saved = false;
        try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);
                PreparedStatement pstmt = conn.prepareStatement("UPDATE resources SET content = ? WHERE NAME = 'Ticket.Close'")) {
            Blob blob = conn.createBlob();
            blob.setBytes(1, DISABLE_DIGITAL_RECEIPT.getBytes());
            pstmt.setBlob(1,blob);
            pstmt.executeUpdate();
            
            saved = true;
        } catch (SQLException ex) {
            System.err.println("DB error ");
            System.err.println(ex);
        }

        return saved;
    }

    @Override
    public Boolean updateButtonsResources() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Lists the names of resources that begin with Printer. A name such as Printer.Ticket matches,
     * while Ticket.Close does not.
     */
    @Override
    public List<String> getResources() {
          List<String> resources = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(AppContext.dbURL, AppContext.dbUser, AppContext.dbPassword);
                PreparedStatement pstmt = conn.prepareStatement("SELECT name FROM resources WHERE name LIKE ?")) {
            // The pattern is bound as a parameter. The trailing % matches any suffix, including an
            // empty one, so a resource named exactly Printer is listed too.
            pstmt.setString(1, "Printer%");
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                
                // Column 1 is name, the only selected column. With no ORDER BY, the list follows
                // whatever order the database returns.
                resources.add(rs.getString(1));
             
            
            }
        } catch (SQLException ex) {
            System.err.println("DB error ");
            System.err.println(ex);
            // no list rather than a part of one
            return null;
        }

        // An empty list, not null, means the query ran but nothing matched.
        return resources;
    }
    
}
