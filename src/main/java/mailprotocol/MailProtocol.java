/*
 * Defines a mail text protocol: two lookup tables map readable command names to wire strings, and
 * the client and server handlers use them to pick the reply to a received command. The tables are
 * filled once in the constructor, so every lookup needs a constructed instance. Mail frames are
 * string-keyed maps built either from caller data plus attachment files read from disk, or from a
 * stored XML mail under database/temp_mails/user/title. In both kinds of frame, attachments sit in
 * a nested map keyed by integer index, and each entry holds a title and the file bytes.
 */
package mailprotocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class MailProtocol {
    /**
     * Used as the frame header by generateMail; generateMailFromXML writes the same "mail" value
     * as a literal.
     */
    String  protocol = "mail";
    /**
     * Maps command names to the strings a client sends; the responses map below holds the server's
     * replies, and both are read by the handlers.
     */
    private final Map<String, String> listRequests = new HashMap<>();
    private final Map<String, String> listResponses = new HashMap<>();
    
    public MailProtocol ()
    {
        fillCommandLists();
    }
    
    public  String getCommand (String type, String commandName)
    {
        // An unknown command name returns null from the map lookup, while an unknown type returns
        // a fixed message string instead of null.
        if (type.equals("request"))
                return listRequests.get(commandName);
        else if (type.equals("response"))
                return listResponses.get(commandName);
        else
                return "Podano błędny typ komendy";
    }
    
    /**
     * The caller's data must hold sender, receiver, title, datetime, mail_txt and attachments,
     * because toString is called on each value.
     */
    public Map<String, Object> generateMail (Map <String, Object> data) throws IOException
    {
        String header = protocol;
        String sender = data.get("sender").toString();
        String receiver = data.get("receiver").toString();
        String title = data.get("title").toString();
        String datetime = data.get("datetime").toString();
        String txt_length;
        String text = data.get("mail_txt").toString();
        // Counts characters, not bytes, so a mail_txt of "Hello" gives "5".
        txt_length = Integer.toString(data.get("mail_txt").toString().length());
        
        // Looks up keys 0 to size-1 in order, so the attachment map is expected to use consecutive
        // integer keys from zero.
        Map <Integer, Map> atts = (Map <Integer, Map>) data.get("attachments");
        for (int i = 0; i < atts.size(); i++)
        {
            Map<String, Object> tmp_map = atts.get(i);
            File file = new File (tmp_map.get("att_title").toString());
            
            // Changes the caller's own attachment map: the stored path becomes only the file name,
            // so the receiver never sees the sender's directory layout.
            tmp_map.put ("att_title", file.getName());
            // The buffer size comes from the file length when the loop reaches it, and readNBytes
            // fills as much of it as the stream provides.
            byte [] bytes = new byte [(int) file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
                fis.readNBytes(bytes, 0, bytes.length);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(MailProtocol.class.getName()).log(Level.SEVERE, null, ex);
                // A missing file is logged and then rethrown, so no frame is returned; other
                // IOExceptions from reading propagate without logging.
                throw ex;
            }
            
            tmp_map.put ("att_data",bytes);
            atts.put(i, tmp_map);
        }
        Map <String, Object> frame = new HashMap<>();
        
        frame.put("header", header);
        frame.put("sender", sender);
        frame.put("receiver", receiver);
        frame.put("title", title);
        frame.put("datetime", datetime);
        frame.put("txt_length", txt_length);
        frame.put("mail_txt", text);
        frame.put("attachments", atts);
        return frame;
    }

    public String handleServerCommand(String commName)
    {
        // An unmatched reply returns the empty string, which is also the deliberate result for an
        // init failure.
        String command = "";
        if (commName.equals(listResponses.get("ack")))
            command = "done";
        else if (commName.equals(listResponses.get("mail")))
            command = "MAIL SUCCESS";
        else if (commName.equals(listResponses.get("init: success")))
            command = "done";
        else if (commName.contains(listResponses.get("init: new mails")) || commName.contains(listResponses.get("new mail")))
            command = "NEW_MAIL ALLOW";
        else if (commName.equals(listResponses.get("init: fail")))
            ; // a failed init leaves the command empty
        else if (commName.equals(listResponses.get("send mail: allow")))
        {
            System.out.println("Komenda mail");
            command = "MAIL";
        }
        else if (commName.equals(listResponses.get("send mail: success")))    
            command = "done";
        else if (commName.equals(listResponses.get("send mail: wait")))
            command = "done";
        else if (commName.equals(listResponses.get("send mail: fail")))
            command = listResponses.get("ack");
        else if (commName.equals(listResponses.get("end")))
            command = "LOGOUT";
        
        return command;
    }
    
    public String handleClientCommand(String commName)
    {
        String command = "";
        // Maps a client request to the server's wire reply; for example "MAIL SUCCESS" is answered
        // with "MAIL SUCCESS OK".
        if (commName.equals(listRequests.get("init")))
            command = listResponses.get("init: success");
        else if (commName.equals(listRequests.get("load mails")))
            command = listResponses.get("ack");
        else if (commName.equals(listRequests.get("mail: success")))
            command = listResponses.get("mail: ok");
        
        return command;
    }
    
    private void fillCommandLists()
    {
        listRequests.put("init", "HELLO");
        listRequests.put("init: login", "LOGIN");
        listRequests.put("init: password", ", PASSWD");
        listRequests.put("load mails", "LOAD_MAILS");
        listRequests.put("send mail", "SEND_MAIL");
        listRequests.put("mail", "MAIL");
        listRequests.put("end", "BYE");
        listRequests.put("mail: success", "MAIL SUCCESS");
        listRequests.put("mail: fail", "MAIL FAIL");

        
        // Response strings that share a prefix, such as "HELLO OK" and "HELLO OK, NEW_MAILS", rely
        // on the order of tests in handleServerCommand.
        listResponses.put("init: success", "HELLO OK");
        listResponses.put("init: fail", "HELLO FAIL");
        listResponses.put("init: new mails", "HELLO OK, NEW_MAILS");
        listResponses.put("load mails: ok", "LOAD_MAILS OK");
        listResponses.put("load mails: deny", "LOAD_MAILS DENY");
        listResponses.put("mail", "MAIL");
        listResponses.put("mail: ok", "MAIL SUCCESS OK");
        listResponses.put("send mail: allow", "SEND_MAIL ALLOW");
        listResponses.put("send mail: deny", "SEND_MAIL DENY");
        listResponses.put("send mail: success", "SEND_MAIL SUCCESS");
        listResponses.put("send mail: wait", "SEND_MAIL WAIT");
        listResponses.put("send mail: fail", "SEND_MAIL FAIL");
        listResponses.put("end", "BYE OK");
        listResponses.put("new mail", "NEW_MAIL");
        listResponses.put("ack", "ACK");
    }
    
    public Map<String, Object> generateMailFromXML(String user, String title) throws JDOMException, IOException
    {
        System.out.println("Przed utworzeniem obiektów obsługi xml");
        SAXBuilder saxBuilder = new SAXBuilder();
        // do not resolve external entities from stored mail files
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The XML file sits in a folder named after the title, so user "bob" and title "t" give
        // database/temp_mails/bob/t/t.xml.
        String tmp_dir_name = "database/temp_mails/" + user + "/" + title;
        String file_name = "/" + title + ".xml";
        System.out.println("File_name: " + file_name);
        String full_path = tmp_dir_name + file_name;
        System.out.println("Full_path: " + full_path);
        File xml = new File (full_path);
        Map <String, Object> frame = null;
        try {
            File user_dir = new File("database/temp_mails/" + user);
            // Rejects a user or title that resolves outside its parent folder, for instance
            // through "..", and the thrown exception is caught below so the method returns null.
            if (!isInside(new File("database/temp_mails"), user_dir) || !isInside(user_dir, xml))
                throw new FileNotFoundException(full_path);
            // A parse failure is a JDOMException and goes to the caller, since only IOException is
            // caught here.
            Document document = saxBuilder.build(xml);
            Element rootNode = document.getRootElement();
            System.out.println("Utworzono obiekty obsługi xml");
            
            frame = new HashMap<>();
            frame.put("header", "mail");
            frame.put("sender", rootNode.getChild("sender").getValue());
            frame.put("receiver", rootNode.getChild("receiver").getValue());
            frame.put("title", rootNode.getChild("title").getValue());
            frame.put("datetime", rootNode.getChild("datetime").getValue());
            frame.put("txt_length", rootNode.getChild("txt_length").getValue());
            frame.put("mail_txt", rootNode.getChild("mail_txt").getValue());
            System.out.println("Włożono informacje o mailu do ramki");
            
            // Keys follow the element position, so a skipped attachment leaves a gap in the
            // indexes and the next entry keeps its own index.
            Map <Integer, Map> atts = new HashMap<>();
            List<Element> tmp_atts = rootNode.getChildren("attachment");
            for (int i = 0; i < tmp_atts.size(); i++)
            {
                Map <String, Object> tmp_map = new HashMap<>();
                String att_title = tmp_atts.get(i).getChild("att_title").getValue();
                tmp_map.put("att_title", att_title);
                // Attachment files are resolved relative to the mail's own folder and must stay
                // inside it.
                File file = new File (tmp_dir_name + "/" + att_title);
                if (!isInside(new File(tmp_dir_name), file))
                {
                    Logger.getLogger(MailProtocol.class.getName()).log(Level.SEVERE, null, new FileNotFoundException(file.getPath()));
                    continue;
                }
                byte [] bytes = new byte [(int) file.length()];
                
                try (FileInputStream fis = new FileInputStream(file))
                {
                    fis.readNBytes(bytes, 0, bytes.length);
                    tmp_map.put("att_data", bytes);
                    // The length is copied from the XML rather than taken from the bytes read.
                    tmp_map.put("att_length", tmp_atts.get(i).getChild("att_length").getValue());
                    atts.put(i, tmp_map);
                } catch (FileNotFoundException ex) {
                    // A missing attachment file is logged and left out of the frame, and the rest
                    // of the mail is still returned.
                    Logger.getLogger(MailProtocol.class.getName()).log(Level.SEVERE, null, ex);
                }
                
            }
            System.gc();
            
            frame.put("attachments", atts);
            System.out.println("Włożono załączniki do ramki");
        } catch (IOException ex) {
            Logger.getLogger(MailProtocol.class.getName()).log(Level.SEVERE, null, ex);
        }
        return frame;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test, and a path equal to
     * the base counts as outside, so only strict descendants pass.
     */
    private static boolean isInside(File base, File file) throws IOException
    {
        Path basePath = base.getCanonicalFile().toPath();
        Path filePath = file.getCanonicalFile().toPath();
        // Path.startsWith compares whole name elements, so "temp_mails2" is not inside
        // "temp_mails".
        return !filePath.equals(basePath) && filePath.startsWith(basePath);
    }

    public static void main(String[] args) {
       
    }
}
